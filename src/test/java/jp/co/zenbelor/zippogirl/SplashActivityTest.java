/*
 * Tests SplashActivity's start-up and reload against a local store server, a closed port or a
 * socket that never answers. The server address is read from the system property zippogirl.server,
 * set by TestHost or directly by a test. The tests cover a successful update that fills the
 * database and starts BookActivity, failure dialogs where the positive button retries and the
 * negative one goes on offline, and the back key at several stages. Only tests needing a live
 * server start mStore, which is why tearDown checks it for null.
 */
package jp.co.zenbelor.zippogirl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import jp.co.zenbelor.zippogirl.data.Book;
import jp.co.zenbelor.zippogirl.data.Link;
import jp.co.zenbelor.zippogirl.data.Page;
import jp.co.zenbelor.zippogirl.data.Preferences;
import jp.co.zenbelor.zippogirl.misc.AsyncLibraryThread;
import jp.co.zenbelor.zippogirl.misc.OpenHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import store.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * Set only by tests that start a store server; null otherwise.
     */
    private StoreServer mStore;

    @Before
    public void setUp() {
        TestHost.reset();
    }

    @After
    public void tearDown() {
        if (mStore != null) {
            mStore.stop();
        }
    }

    @Test
    public void launcherShowsSplashLayoutWithProgressHiddenUntilFirstCheck() {
        // No server is started; right after setup the splash image is shown and the progress view
        // is still hidden.
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();

        assertNotNull(activity.findViewById(R.id.splash_image));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splash_image).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progress_view).getVisibility());
    }

    @Test
    public void startUpdatesLibraryAndOpensReaderThenReloadKeepsUnchangedBooks() throws Exception {
        mStore = TestHost.startStore();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestHost.runUntil(splash::isFinishing);

        // No services package is installed here, yet the run still ends with mStatus set and no
        // registration id.
        assertTrue(GCMIntentService.mStatus);
        assertNull(GCMIntentService.mRegistrationId);
        assertEquals(BookActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(Preferences.getInstance().mWindowSize);
        SQLiteDatabase db = new OpenHelper(splash).getWritableDatabase();
        // The update stored four books, three pages of book 1, a link for entry 101 and a cache
        // folder for book 4.
        assertEquals(4, Book.count(db));
        assertEquals(3, Page.collect(db, 1).size());
        assertEquals("http://www.example.com/spring-walk", Link.collect(db, 101).get(0).mStatement);
        assertTrue(splash.getFileStreamPath(Book.getCacheDirectory(4)).isDirectory());

        // The list's reload (non-splash mode) asks with the newest stamp: no book is renewed, and
        // a book the catalogue no longer holds is deleted.
        Book opened = Book.get(db, 1);
        // The opened flag of book 1 must survive the reload because its book is not renewed.
        opened.mOpened = true;
        opened.save(db);
        Book gone = Book.get(db, 4);
        // Book 4 is also saved as id 99 with an old stamp, a book the catalogue does not hold, so
        // the reload must delete it.
        gone.mBookId = 99;
        gone.mUpdatedAt = 1;
        gone.save(db);
        Intent reload = new Intent(splash, SplashActivity.class).putExtra("splash_mode", false);
        SplashActivity reloading = Robolectric.buildActivity(SplashActivity.class, reload).setup().get();
        TestHost.runUntil(reloading::isFinishing);

        // A reload ends with RESULT_OK and returns to its caller instead of starting the reader.
        assertEquals(Activity.RESULT_OK, shadowOf(reloading).getResultCode());
        assertTrue(Book.get(db, 1).mOpened);
        assertNull(Book.get(db, 99));
        assertEquals(4, Book.count(db));
        db.close();
    }

    @Test
    public void failureAnswerShowsReasonAndYesRetries() throws Exception {
        mStore = TestHost.startStore();
        // Under this prefix the server answers with a failure whose reason appears in the dialog.
        System.setProperty("zippogirl.server", mStore.getUrl() + "/closed");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestHost.runUntil(() -> TestHost.dialog() != null);
        assertTrue(TestHost.message(TestHost.dialog()).contains("(unknown call /closed/library)"));

        // The real address is restored before pressing yes, so the retry succeeds.
        System.setProperty("zippogirl.server", mStore.getUrl());
        TestHost.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.runUntil(splash::isFinishing);

        assertEquals(BookActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertEquals(4, Book.count(new OpenHelper(splash).getReadableDatabase()));
    }

    @Test
    public void serverDownThenNoWithStoredBooksGoesOnAsOutdated() throws Exception {
        // A bare stored book 5 gives the app something to go on with when the server is down.
        Book stored = new Book();
        stored.mBookId = 5;
        stored.save(new OpenHelper(RuntimeEnvironment.getApplication()).getWritableDatabase());
        TestHost.pointAtClosedPort();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestHost.runUntil(() -> TestHost.dialog() != null);
        assertTrue(TestHost.message(TestHost.dialog()).contains("Connection refused"));

        // No leads to the outdated-library notice; confirming it starts the reader with the stored
        // books.
        TestHost.dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        String outdated = splash.getString(R.string.msg_library_outdated);
        TestHost.runUntil(() -> TestHost.dialog() != null && TestHost.message(TestHost.dialog()).equals(outdated));
        TestHost.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.runUntil(splash::isFinishing);

        assertEquals(BookActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failedReloadWithNoBooksShowsEmptyAndEndsCancelled() throws Exception {
        // A reload follows a splash run, whose GCM state it keeps.
        GCMIntentService.mStatus = true;
        // With no stored books and no server, the negative button leads to the empty-library
        // notice instead.
        TestHost.pointAtClosedPort();
        Intent reload = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class).putExtra("splash_mode", false);
        SplashActivity reloading = Robolectric.buildActivity(SplashActivity.class, reload).setup().get();
        TestHost.runUntil(() -> TestHost.dialog() != null);

        TestHost.dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        String empty = reloading.getString(R.string.msg_library_empty);
        TestHost.runUntil(() -> TestHost.dialog() != null && TestHost.message(TestHost.dialog()).equals(empty));
        TestHost.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.runUntil(reloading::isFinishing);

        // After confirming, the reload ends cancelled and starts nothing.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(reloading).getResultCode());
        assertNull(shadowOf(reloading).getNextStartedActivity());
    }

    @Test
    public void backBeforeUpdateStartsLeavesAndStartsNothing() throws Exception {
        mStore = TestHost.startStore();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestHost.pressBack(splash);
        assertTrue(splash.isFinishing());
        // Idling the looper and sleeping for a second each give any delayed start or update the
        // time to show up before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(splash).getNextStartedActivity());
        // Back before the update began leaves no books stored and no activity started.
        assertEquals(0, Book.count(new OpenHelper(splash).getReadableDatabase()));
    }

    @Test
    public void backAfterDismissedErrorLeaves() throws Exception {
        TestHost.pointAtClosedPort();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestHost.runUntil(() -> TestHost.dialog() != null);
        // The error dialog is dismissed with back first, then back on the splash finishes it.
        TestHost.dialog().onBackPressed();
        TestHost.pressBack(splash);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void backDuringUpdateCancelsItThenChecksOffline() throws Exception {
        // A server that answers the headers and never the body keeps the update running.
        ServerSocket silent = new ServerSocket(0);
        silent.setSoTimeout(20);
        System.setProperty("zippogirl.server", "http://localhost:" + silent.getLocalPort());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Socket[] connection = new Socket[1];
        TestHost.runUntil(() -> {
            try {
                connection[0] = silent.accept();
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        // The headers promise 100 body bytes that never come, so the update blocks reading the
        // body.
        connection[0].getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n".getBytes());
        connection[0].getOutputStream().flush();
        // Waiting for the answer, the update thread sleeps rather than spins.
        Thread update = Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof AsyncLibraryThread).findFirst().get();
        long cpu = ManagementFactory.getThreadMXBean().getThreadCpuTime(update.getId());
        Thread.sleep(500);
        assertTrue(ManagementFactory.getThreadMXBean().getThreadCpuTime(update.getId()) - cpu < 100000000L);

        // onKeyDown returns true, so the back key is consumed and the update is cancelled rather
        // than the splash closed.
        assertTrue(splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        TestHost.runUntil(() -> TestHost.dialog() != null);
        assertEquals(splash.getString(R.string.msg_async_library_cancelled), TestHost.message(TestHost.dialog()));
        // Confirming the cancel notice makes the splash check offline; with no books stored it
        // shows the empty-library notice.
        TestHost.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String empty = splash.getString(R.string.msg_library_empty);
        TestHost.runUntil(() -> TestHost.dialog() != null && TestHost.message(TestHost.dialog()).equals(empty));
        // The server socket and the accepted connection are closed here, after the last dialog
        // check.
        connection[0].close();
        silent.close();
    }
}
