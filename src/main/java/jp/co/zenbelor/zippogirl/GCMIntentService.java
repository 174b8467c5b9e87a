package jp.co.zenbelor.zippogirl;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;

/**
 * Receives the GCM registration results and push messages. mStatus tells the splash screen that
 * the GCM state is known; mRegistrationId is null when there is no registration.
 */
public class GCMIntentService extends GCMBaseIntentService {
    /** GCM 登録 ID */
    public static volatile String mRegistrationId;

    /** GCM の状態が確定したか？ */
    public static volatile boolean mStatus;

    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }

    @Override
    protected void onRegistered(final Context context, final String registrationId) {
        mRegistrationId = registrationId;
        mStatus = true;
    }

    @Override
    protected void onUnregistered(final Context context, final String registrationId) {
        mRegistrationId = null;
    }

    /**
     * The splash screen goes on without a registration id, as it does when the check fails.
     */
    @Override
    protected void onError(final Context context, final String errorId) {
        mRegistrationId = null;
        mStatus = true;
    }

    @Override
    protected void onMessage(final Context context, final Intent intent) {
        Intent splashIntent = new Intent(context, SplashActivity.class);
        splashIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, splashIntent, 0);

        String text = context.getString(R.string.msg_notification);
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setTicker(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(1, notification);
    }
}
