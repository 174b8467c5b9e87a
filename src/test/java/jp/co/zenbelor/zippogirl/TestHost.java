package jp.co.zenbelor.zippogirl;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import jp.co.zenbelor.zippogirl.data.Preferences;
import jp.co.zenbelor.zippogirl.misc.DownloadService;

import org.robolectric.shadows.ShadowAlertDialog;

import store.StoreServer;

/**
 * The host's part in tests: the store stand-in, and the main looper run while the app's worker
 * threads go on in real time.
 */
public class TestHost {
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
    }

    public static void runUntil(final BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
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
