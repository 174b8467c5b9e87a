/*
 * Drives DownloadService's static queue by hand: add keeps one entry per book and starts at most
 * two of them as service intents, and each onHandleIntent call here is one service run.
 * Robolectric records the started intents and the broadcasts, so the test pops intents with
 * getNextStartedService and runs them in the order it chooses. The first test downloads from the
 * local StoreServer and the library stored from it by TestHost.storeLibrary; the second points the
 * app at a closed port first, then at a live store.
 */
package jp.co.zenbelor.zippogirl.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.List;

import jp.co.zenbelor.zippogirl.TestHost;
import jp.co.zenbelor.zippogirl.data.Book;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import store.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    @Test
    public void queueKeepsOneEntryPerResourceRunsTwoAtOnceAndBroadcastsEachEnd() throws Exception {
        TestHost.reset();
        StoreServer store = TestHost.startStore();
        TestHost.storeLibrary();
        Application app = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = new OpenHelper(app).getReadableDatabase();
        Book first = Book.get(db, 1), third = Book.get(db, 3), fourth = Book.get(db, 4);
        db.close();
        // Book 77 is not in the store's catalogue, so its download fails with the store's error
        // message.
        Book unknown = new Book();
        unknown.mBookId = 77;

        assertTrue(DownloadService.add(app, 1, first, null, false));
        // Book 1 is already started, so adding it again is refused even with the last argument
        // true.
        assertFalse(DownloadService.add(app, 1, first, null, true));
        assertTrue(DownloadService.add(app, 1, unknown, null, false));
        assertTrue(DownloadService.add(app, 1, third, null, false));
        assertTrue(DownloadService.add(app, 1, fourth, null, false));
        // Book 3 is still waiting, and adding it again with false is refused as a duplicate.
        assertFalse(DownloadService.add(app, 1, third, null, false));
        // Adding the waiting book 4 again with true succeeds without a new entry (the count stays
        // 4) and, as checked after book 1 ends, puts it ahead of book 3.
        assertTrue(DownloadService.add(app, 1, fourth, null, true));
        assertEquals(4, DownloadService.countQueueEntries());
        // Only the first two entries, books 1 and 77, were started; the others wait until one of
        // them ends.
        Intent running1 = shadowOf(app).getNextStartedService();
        Intent running2 = shadowOf(app).getNextStartedService();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, running1.getIntExtra("book_id", 0));
        assertEquals(77, running2.getIntExtra("book_id", 0));

        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        service.onHandleIntent(running1);
        // The same list is read again after later calls, so the checks rely on it growing with
        // later broadcasts.
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals(1, broadcasts.size());
        assertTrue(broadcasts.get(0).getBooleanExtra("download_result", false));
        assertTrue(new File(app.getFileStreamPath(Book.getCacheDirectory(1)), Book.getThumbnailCacheFile()).length() > 0);
        // Ending book 1 removes its entry (4 to 3) and starts the next waiting one, book 4, not
        // book 3.
        assertEquals(3, DownloadService.countQueueEntries());
        Intent moved = shadowOf(app).getNextStartedService();
        assertEquals(4, moved.getIntExtra("book_id", 0));

        service.onHandleIntent(running2);
        assertEquals(2, broadcasts.size());
        assertFalse(broadcasts.get(1).getBooleanExtra("download_result", true));
        // The text is the store's TKM_NG message for the unknown id, passed through unchanged.
        assertEquals("unknown book 77", broadcasts.get(1).getStringExtra("download_error"));
        assertEquals(3, shadowOf(app).getNextStartedService().getIntExtra("book_id", 0));

        DownloadService.clearQueue();
        // After clearQueue the intent for book 4 matches no queued entry, so it neither downloads
        // nor broadcasts.
        service.onHandleIntent(moved);
        assertEquals(2, broadcasts.size());
        assertFalse(new File(app.getFileStreamPath(Book.getCacheDirectory(4)), Book.getThumbnailCacheFile()).exists());
        store.stop();
    }

    @Test
    public void failedCoverDownloadLeavesNoFileAndIsQueuedAgain() throws Exception {
        TestHost.reset();
        Application app = RuntimeEnvironment.getApplication();
        Book first = new Book();
        first.mBookId = 1;
        // No library update runs in this test, so the book's cache directory is made by hand.
        Book.createCacheDirectory(app, 1);
        File cover = new File(app.getFileStreamPath(Book.getCacheDirectory(1)), Book.getThumbnailCacheFile());
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();

        // Nothing listens on this port, so the cover request fails to connect.
        TestHost.pointAtClosedPort();
        assertTrue(DownloadService.add(app, 1, first, null, false));
        service.onHandleIntent(shadowOf(app).getNextStartedService());
        assertFalse(shadowOf(app).getBroadcastIntents().get(0).getBooleanExtra("download_result", true));
        // A failed download leaves no cover file and drops its queue entry, so the same book can
        // be added again below.
        assertFalse(cover.exists());
        assertEquals(0, DownloadService.countQueueEntries());

        StoreServer store = TestHost.startStore();
        assertTrue(DownloadService.add(app, 1, first, null, false));
        service.onHandleIntent(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(app).getBroadcastIntents().get(1).getBooleanExtra("download_result", false));
        assertTrue(cover.length() > 0);
        store.stop();
    }
}
