/*
 * Exercises the app's GCM flow under Robolectric against a local store server: the registration
 * request SplashActivity sends, the REGISTRATION reply carrying an id or an error, and a RECEIVE
 * push that posts a notification. setUp resets shared state through TestHost first and registers a
 * Google services package with the shadow package manager. Each test plays the host's side by
 * broadcasting intents through deliver, then polls with TestHost.runUntil for the asynchronous
 * outcome. The assertions read GCMIntentService's static mStatus and mRegistrationId directly, and
 * these carry over between the activities built within one test.
 */
package jp.co.zenbelor.zippogirl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.google.android.gcm.GCMRegistrar;

import jp.co.zenbelor.zippogirl.data.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import store.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {
    /**
     * Local store server for this test; its mDevices list holds one "id book" string per device
     * report, e.g. "id 42 0".
     */
    private StoreServer mStore;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        mStore = TestHost.startStore();
        mApp = RuntimeEnvironment.getApplication();
        // The host's part: the Google services package is installed.
        PackageInfo services = new PackageInfo();
        services.packageName = "com.google.android.gsf";
        services.applicationInfo = new ApplicationInfo();
        services.applicationInfo.packageName = services.packageName;
        shadowOf(mApp.getPackageManager()).installPackage(services);
    }

    @After
    public void tearDown() {
        // JUnit runs this after every test, pass or fail, so a failed assertion does not leave the
        // server running.
        mStore.stop();
    }

    @Test
    public void registrationReachesServiceStartsUpdateAndIsReportedThenReused() throws Exception {
        // setup() takes the splash through create, start and resume, so its registration request
        // is already queued as a started service.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent request = shadowOf(mApp).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
        assertEquals("com.google.android.gsf", request.getPackage());
        assertEquals("YOUR_GCM_SENDER_ID", request.getStringExtra("sender"));
        // Once the progress view shows, the splash is waiting; mStatus stays false because no
        // REGISTRATION reply has arrived yet.
        TestHost.runUntil(() -> splash.findViewById(R.id.progress_view).isShown());
        assertFalse(GCMIntentService.mStatus);

        deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "id 42"));
        // Both conditions are polled together because the splash finishing and the server
        // receiving the report happen on different threads.
        TestHost.runUntil(() -> splash.isFinishing() && !mStore.mDevices.isEmpty());
        assertEquals("id 42", GCMIntentService.mRegistrationId);
        assertEquals("id 42", GCMRegistrar.getRegistrationId(mApp));
        // The trailing number follows Preferences.mBookId: 0 before any book is chosen, 2 after it
        // is set below.
        assertEquals("id 42 0", mStore.mDevices.get(0));

        Preferences.getInstance().mBookId = 2;
        ActivityController<BookActivity> reader = Robolectric.buildActivity(BookActivity.class).setup();
        // Giving the reader window focus is what triggers its report here, which the wait on a
        // second mDevices entry confirms.
        reader.windowFocusChanged(true);
        TestHost.runUntil(() -> mStore.mDevices.size() == 2);
        assertEquals("id 42 2", mStore.mDevices.get(1));

        // Cleared so that the null check below proves the second splash starts no new registration
        // and reuses the stored id.
        shadowOf(mApp).clearStartedServices();
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertTrue(GCMIntentService.mStatus);
        assertEquals("id 42", GCMIntentService.mRegistrationId);
        assertNull(shadowOf(mApp).getNextStartedService());
    }

    @Test
    public void registrationErrorLetsSplashGoOnWithoutIdOrReport() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Discards the REGISTER request so it does not linger among the started services.
        shadowOf(mApp).getNextStartedService();

        deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
        TestHost.runUntil(splash::isFinishing);
        assertNull(GCMIntentService.mRegistrationId);
        assertEquals("", GCMRegistrar.getRegistrationId(mApp));
        // The absence of a report cannot be polled for, so the test waits a fixed time before
        // checking that nothing reached the server.
        Thread.sleep(300);
        assertTrue(mStore.mDevices.isEmpty());
    }

    @Test
    public void pushMessagePostsNotificationThatOpensSplash() throws Exception {
        // No splash runs first, so the push alone must be enough to post the notification.
        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "new book"));
        NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        TestHost.runUntil(() -> !shadowOf(manager).getAllNotifications().isEmpty());

        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(mApp.getString(R.string.msg_notification), shadowOf(notification).getContentText().toString());
        // Reads the intent wrapped in the notification's PendingIntent, which is what a tap would
        // start.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), opens.getComponent().getClassName());
    }

    /** The host's part: the Google services package sends an intent to the app's GCM receiver. */
    private void deliver(Intent intent) {
        // Tags the intent with the app's package name as category before broadcasting it
        // in-process.
        mApp.sendBroadcast(intent.addCategory(mApp.getPackageName()));
    }
}
