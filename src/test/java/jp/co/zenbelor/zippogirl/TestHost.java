package jp.co.zenbelor.zippogirl;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import jp.co.zenbelor.zippogirl.data.Preferences;
import jp.co.zenbelor.zippogirl.misc.AsyncLibraryThread;
import jp.co.zenbelor.zippogirl.misc.DownloadService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import store.StoreServer;

/**
 * The host's part in tests: the store stand-in, and the main looper run while the app's worker
 * threads go on in real time.
 */
public class TestHost {
    private static final HashMap<String, ServiceController<? extends Service>> sServices = new HashMap<>();

    /** Starts the store stand-in on a free port and points the app at it. */
    public static StoreServer startStore() throws IOException {
        StoreServer server = new StoreServer(new File("stubs/store"), 0);
        System.setProperty("zippogirl.server", server.getUrl());
        return server;
    }

    /** Points the app at a port where nothing listens. */
    public static void pointAtClosedPort() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        System.setProperty("zippogirl.server", "http://localhost:" + socket.getLocalPort());
    }

    /** The app's singletons outlive a test; each test starts with none of their state. */
    public static void reset() {
        Preferences.getInstance().mBookId = 0;
        Preferences.getInstance().mWindowSize = null;
        DownloadService.clearQueue();
        sServices.clear();
    }

    /** Stores the stand-in's library through the app's update thread, run on this thread. */
    public static void storeLibrary() {
        AsyncLibraryThread update = new AsyncLibraryThread(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
        update.run();
        assertTrue(update.mError, update.mResult);
    }

    /**
     * Hands each service intent the app started to its service, one instance per service as on a
     * device. Intents for other packages find none. Returns whether there were any.
     */
    @SuppressWarnings("unchecked")
    public static boolean runServices() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        boolean any = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            any = true;
            ComponentName component = intent.getComponent();
            if (component == null || !component.getPackageName().equals(app.getPackageName())) {
                System.out.println("(no service here for " + intent + ")");
                continue;
            }
            ServiceController<? extends Service> controller = sServices.get(component.getClassName());
            if (controller == null) {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(component.getClassName()), intent).create();
                sServices.put(component.getClassName(), controller);
            }
            controller.withIntent(intent).startCommand(0, 1);
        }
        return any;
    }

    /** Runs the main looper and the started services while worker threads go on in real time. */
    public static void runUntil(final BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            runServices();
            Thread.sleep(10);
        }
    }

    /** Back pressed and released, as a device sends it. */
    public static void pressBack(final Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** The dialog on screen, or null. */
    public static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    public static String message(final AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }
}
