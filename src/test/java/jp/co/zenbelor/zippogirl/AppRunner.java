/*
 * Runs the whole app as a host would, with its own back stack of activity controllers. start()
 * launches the app's entry activity and then loops: it advances the main looper by 100 ms, runs
 * step(), and prints the screen whenever its text changes. step() opens each activity the app
 * started, closes each finishing one (delivering results to its caller), runs services, and gives
 * focus to a new top. The loop stops after 3 s with nothing happening, after 60 s in all, or when
 * no activity is left.
 */
package jp.co.zenbelor.zippogirl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import store.StoreServer;

/**
 * The start command (see README): starts the store stand-in on a free port, points the app at it,
 * launches the app under Robolectric and does the host's part only. It starts each activity and service the app asks for, gives a shown window its focus,
 * runs the main looper, and prints each screen's activity, its visible texts and any dialog. It
 * taps nothing and brings no data of its own. Left out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {
    /**
     * The last element is the top activity; the launch order gives the stack order.
     */
    private final ArrayList<ActivityController<? extends Activity>> mStack = new ArrayList<>();
    /**
     * Keeps the request each activity was started with, so close() can tell whether a result is
     * expected.
     */
    private final HashMap<Activity, IntentForResult> mStartedBy = new HashMap<>();
    private final HashMap<Activity, Activity> mCaller = new HashMap<>();
    /**
     * The activity last given window focus; setting it to null makes the next step focus the top
     * again.
     */
    private Activity mFocused;

    @Test
    public void start() throws Exception {
        StoreServer server = TestHost.startStore();
        Application app = RuntimeEnvironment.getApplication();
        // A request code of -1 marks the launch activity as started without a result, so close()
        // delivers none to it.
        open(new IntentForResult(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1, null), null);
        String last = "";
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 60000;
        // quietSince moves forward on each busy step. For example, a screen change at 10 s keeps
        // the run going until at least 13 s unless the 60 s limit comes first.
        while (System.currentTimeMillis() - quietSince < 3000 && System.currentTimeMillis() < end && !mStack.isEmpty()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            boolean busy = step(app);
            String screen = mStack.isEmpty() ? "(no activity left)" : describe();
            if (!screen.equals(last)) {
                System.out.println(screen);
                last = screen;
                // A changed screen also counts as activity for the quiet timer.
                busy = true;
            }
            if (busy) {
                quietSince = System.currentTimeMillis();
            }
        }
        server.stop();
    }

    private boolean step(Application app) throws Exception {
        boolean busy = false;
        IntentForResult started;
        // Drains every start queued since the last step; each new activity is stacked on the
        // current top, which is taken as its caller.
        while ((started = shadowOf(app).getNextStartedActivityForResult()) != null) {
            open(started, top());
            busy = true;
        }
        // Walking from the top down means removing index i does not shift any index still to be
        // visited.
        for (int i = mStack.size() - 1; i >= 0; i--) {
            Activity activity = mStack.get(i).get();
            if (activity.isFinishing()) {
                close(i);
                busy = true;
            }
        }
        // The result of running services is folded into busy, so service work also keeps the run
        // alive.
        busy |= TestHost.runServices();
        // Focus is given once per new top, not on every step.
        if (!mStack.isEmpty() && top() != mFocused) {
            mFocused = top();
            mStack.get(mStack.size() - 1).windowFocusChanged(true);
            busy = true;
        }
        return busy;
    }

    @SuppressWarnings("unchecked")
    private void open(IntentForResult started, Activity caller) throws Exception {
        // An intent no activity resolves is printed and dropped, and the stack is left unchanged.
        ComponentName component = started.intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
        if (component == null) {
            System.out.println("(nothing handles " + started.intent + ")");
            return;
        }
        // The caller is paused before the new activity is created and stopped only afterwards,
        // following the usual lifecycle order.
        if (caller != null) {
            mStack.get(mStack.size() - 1).pause();
        }
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, started.intent).setup();
        mStack.add(controller);
        mStartedBy.put(controller.get(), started);
        mCaller.put(controller.get(), caller);
        // A finishing caller is not stopped here, because close() will tear it down on a later
        // step.
        if (caller != null && !caller.isFinishing()) {
            mStack.get(mStack.size() - 2).stop();
        }
    }

    private void close(int index) {
        ActivityController<? extends Activity> controller = mStack.remove(index);
        Activity activity = controller.get();
        // After removal, index equals the new size only when the removed activity was the top.
        boolean wasTop = index == mStack.size();
        controller.pause();
        Activity caller = mCaller.get(activity);
        IntentForResult started = mStartedBy.get(activity);
        // The activity below is restarted, gets the result if it is the caller with a non-negative
        // request code, and is then resumed. mFocused is cleared so the next step focuses it.
        if (wasTop && !mStack.isEmpty()) {
            ActivityController<? extends Activity> below = mStack.get(mStack.size() - 1);
            below.restart();
            if (caller == below.get() && started.requestCode >= 0) {
                shadowOf(caller).receiveResult(started.intent, shadowOf(activity).getResultCode(),
                                               shadowOf(activity).getResultIntent());
            }
            below.resume();
            mFocused = null;
        }
        // The closed activity is stopped and destroyed only after the one below has resumed.
        controller.stop().destroy();
    }

    private Activity top() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).get();
    }

    private String describe() {
        // The output looks like "== Activity: | text | text", with an extra "dialog:" line when a
        // dialog is showing.
        StringBuilder screen = new StringBuilder("== " + top().getClass().getSimpleName() + ":");
        texts(top().getWindow().getDecorView(), screen);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is checked, only if it is an AlertDialog that is showing, and
        // only shown positive or negative buttons are listed.
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            screen.append("\n   dialog: ").append(shadowOf((AlertDialog) dialog).getMessage());
            for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE }) {
                if (((AlertDialog) dialog).getButton(which) != null && ((AlertDialog) dialog).getButton(which).isShown()) {
                    screen.append(" [").append(((AlertDialog) dialog).getButton(which).getText()).append("]");
                }
            }
        }
        return screen.toString();
    }

    private void texts(View view, StringBuilder screen) {
        // A view that is not VISIBLE hides its whole subtree, so none of its texts are printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            screen.append(" | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), screen);
            }
        }
    }
}
