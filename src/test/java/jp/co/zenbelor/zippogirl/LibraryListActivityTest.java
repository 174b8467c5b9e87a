/*
 * Tests the library list (LibraryListActivity) and the per-book details (LibraryBookActivity)
 * against a local store server. Each test loads the catalogue with TestHost.storeLibrary, then
 * edits book rows in SQLite or caches pages through DownloadService before building the activity,
 * and polls with runUntil until the download queue drains and the rows are bound. Opening a book
 * ends the screen with a result code equal to that book's id, e.g. 1 or 2. The tall w360dp-h1000dp
 * screen lets all four rows be laid out at once, which the getChildAt(0..3) checks rely on.
 */
package jp.co.zenbelor.zippogirl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import jp.co.zenbelor.zippogirl.data.Book;
import jp.co.zenbelor.zippogirl.data.Page;
import jp.co.zenbelor.zippogirl.data.Preferences;
import jp.co.zenbelor.zippogirl.misc.DownloadService;
import jp.co.zenbelor.zippogirl.misc.OpenHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import store.StoreServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class LibraryListActivityTest {
    /**
     * Local store server, started fresh in setUp and stopped in tearDown around each test.
     */
    private StoreServer mStore;

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        mStore = TestHost.startStore();
    }

    @After
    public void tearDown() {
        mStore.stop();
    }

    @Test
    public void listShowsBooksCoversMarksButtonsAndOpensFullyCachedFreeBook() throws Exception {
        // Book 2 is marked read and every page of book 1 is cached before the list loads, so the
        // rows below differ by those states.
        TestHost.storeLibrary();
        SQLiteDatabase db = new OpenHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        Book read = Book.get(db, 2);
        read.mRead = true;
        read.save(db);
        cacheAllPages(Book.get(db, 1));
        db.close();

        LibraryListActivity list = Robolectric.buildActivity(LibraryListActivity.class).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.book_list);
        // The last row being fully bound (button shown, progress box hidden) and an empty queue
        // mean every row has finished loading.
        TestHost.runUntil(() -> DownloadService.countQueueEntries() == 0 && rows.getChildCount() == 4
                && rows.getChildAt(3).findViewById(R.id.command_button).getVisibility() == View.VISIBLE
                && rows.getChildAt(3).findViewById(R.id.progress_box).getVisibility() == View.INVISIBLE);

        View first = rows.getChildAt(0);
        assertEquals("Spring Walk", text(first, R.id.title_text));
        assertEquals("Aoi Sato", text(first, R.id.author_text));
        assertEquals("2012/12/19", text(first, R.id.date_text));
        assertEquals("Free", text(first, R.id.price_text));
        assertEquals("300 yen", text(rows.getChildAt(2), R.id.price_text));
        // Row 0 and row 1 carry different marks, and row 3 has either no drawable or an empty
        // bitmap.
        assertEquals(R.drawable.library_new, resource(rows.getChildAt(0), R.id.mark_image));
        assertEquals(R.drawable.library_up, resource(rows.getChildAt(1), R.id.mark_image));
        Drawable none = ((ImageView) rows.getChildAt(3).findViewById(R.id.mark_image)).getDrawable();
        assertTrue(none == null || ((BitmapDrawable) none).getBitmap() == null);
        // The fully cached free book 1 gets the gray button, book 2 green and book 4 red.
        assertEquals(R.drawable.library_list_button_gray, background(rows.getChildAt(0)));
        assertEquals(R.drawable.library_list_button_green, background(rows.getChildAt(1)));
        assertEquals(R.drawable.library_list_button_red, background(rows.getChildAt(3)));
        for (int i = 0; i < 4; i++) {
            ImageView cover = (ImageView) rows.getChildAt(i).findViewById(R.id.thumbnail_image);
            assertNotNull(((BitmapDrawable) cover.getDrawable()).getBitmap());
            // Row i shows book i + 1, so each book's cache directory must now hold its thumbnail
            // file.
            assertTrue(new File(list.getFileStreamPath(Book.getCacheDirectory(i + 1)), Book.getThumbnailCacheFile()).exists());
        }
        // The total cache size is shown with one decimal, e.g. "12.3 MB".
        assertTrue(text(list.getWindow().getDecorView(), R.id.size_text).matches("\\d+\\.\\d MB"));

        // Only the fully cached free book opens from its cover.
        assertFalse(rows.getChildAt(1).findViewById(R.id.thumbnail_image).performClick());
        first.findViewById(R.id.thumbnail_image).performClick();
        assertTrue(list.isFinishing());
        // The result code is the id of the book to open, here 1.
        assertEquals(1, shadowOf(list).getResultCode());
    }

    @Test
    public void arrowOpensDetailsAndBackReturnsOpenBookOrIsSwallowed() throws Exception {
        TestHost.storeLibrary();
        // A book whose cache folder is not there yet still lets the cache thread end.
        assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath(Book.getCacheDirectory(4)).delete());
        LibraryListActivity list = Robolectric.buildActivity(LibraryListActivity.class).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.book_list);
        // Waiting until the size text leaves its "--" form shows the cache thread ended despite
        // book 4's missing folder.
        TestHost.runUntil(() -> rows.getChildCount() > 1 && !text(list.getWindow().getDecorView(), R.id.size_text).startsWith("--"));

        rows.getChildAt(1).findViewById(R.id.arrow_button).performClick();
        IntentForResult details = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(LibraryBookActivity.class.getName(), details.intent.getComponent().getClassName());
        // The details screen is started for result with the row's book id, 2 for row 1.
        assertEquals(2, details.intent.getIntExtra("book_id", 0));

        // With no open book, the first back press is swallowed and the list stays.
        TestHost.pressBack(list);
        assertFalse(list.isFinishing());
        Preferences.getInstance().mBookId = 2;
        // Once Preferences names book 2, back finishes the list with result code 2.
        TestHost.pressBack(list);
        assertTrue(list.isFinishing());
        assertEquals(2, shadowOf(list).getResultCode());
    }

    @Test
    public void reloadRunsNonSplashUpdateAndRebindsEveryRowOfTheNewList() throws Exception {
        TestHost.storeLibrary();
        SQLiteDatabase db = new OpenHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // Book 2 is cached and book 1 is deleted, so before the reload the list shows three rows.
        cacheAllPages(Book.get(db, 2));
        // The newest book leaves the device, so the reload brings it back as a new book.
        db.delete("book", "book_id = 1", null);
        db.close();
        // A reload follows a splash run whose GCM state it keeps, so mStatus is set as if that run
        // had happened.
        GCMIntentService.mStatus = true;
        LibraryListActivity list = Robolectric.buildActivity(LibraryListActivity.class).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.book_list);
        TestHost.runUntil(() -> DownloadService.countQueueEntries() == 0 && rows.getChildCount() == 3
                && rows.getChildAt(0).findViewById(R.id.command_button).getVisibility() == View.VISIBLE);

        shadowOf(list).clickMenuItem(R.id.menu_item_reload);
        // The reload menu item starts SplashActivity for result with splash_mode false rather than
        // the launcher's splash mode.
        IntentForResult reload = shadowOf(list).getNextStartedActivityForResult();
        assertFalse(reload.intent.getBooleanExtra("splash_mode", true));
        // The test runs the started splash itself and feeds its result code back to the list, as
        // the framework would.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, reload.intent).setup().get();
        TestHost.runUntil(splash::isFinishing);
        shadowOf(list).receiveResult(reload.intent, shadowOf(splash).getResultCode(), null);

        assertEquals(4, rows.getAdapter().getCount());
        // Every one of the four rows must show its button with cache progress gone and the
        // progress box hidden, not just the last.
        TestHost.runUntil(() -> {
            boolean bound = DownloadService.countQueueEntries() == 0 && rows.getChildCount() == 4;
            for (int i = 0; bound && i < 4; i++) {
                View row = rows.getChildAt(i);
                bound = row.findViewById(R.id.command_button).getVisibility() == View.VISIBLE
                        && row.findViewById(R.id.cache_progress).getVisibility() == View.GONE
                        && row.findViewById(R.id.progress_box).getVisibility() == View.INVISIBLE;
            }
            return bound;
        });
        // Book 1 is back at the top as the newest book, now uncached and green, while book 2 below
        // it is gray.
        assertEquals("Spring Walk", text(rows.getChildAt(0), R.id.title_text));
        assertNotNull(((BitmapDrawable) ((ImageView) rows.getChildAt(0).findViewById(R.id.thumbnail_image)).getDrawable()).getBitmap());
        assertEquals(R.drawable.library_list_button_green, background(rows.getChildAt(0)));
        assertEquals(R.drawable.library_list_button_gray, background(rows.getChildAt(1)));
        assertEquals(R.drawable.library_list_button_red, background(rows.getChildAt(3)));

        // Each cover opens the book its row shows now, and only a fully cached free one.
        assertFalse(rows.getChildAt(0).findViewById(R.id.thumbnail_image).performClick());
        rows.getChildAt(1).findViewById(R.id.thumbnail_image).performClick();
        assertTrue(list.isFinishing());
        assertEquals(2, shadowOf(list).getResultCode());
    }

    @Test
    public void detailsShowBookAndOpenOnlyFreeOpenBooksAndDeleteKeepsCover() throws Exception {
        TestHost.storeLibrary();
        SQLiteDatabase db = new OpenHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        Book book = Book.get(db, 1);
        // Queues an entry for book 1 with no page before its pages are cached.
        DownloadService.add(RuntimeEnvironment.getApplication(), 1, book, null, false);
        cacheAllPages(book);
        db.close();

        LibraryBookActivity details = detailsOf(1);
        View screen = details.getWindow().getDecorView();
        assertEquals("Spring Walk", text(screen, R.id.title_text));
        assertEquals("Aoi Sato", text(screen, R.id.author_text));
        assertEquals("2012/12/19", text(screen, R.id.date_text));
        assertEquals("Free", text(screen, R.id.price_text));
        assertEquals("A girl walks through a town in spring.", text(screen, R.id.description_text));
        // Fully cached, the size line reads e.g. "12.3 MB (100%)".
        assertTrue(text(screen, R.id.size_text).matches("\\d+\\.\\d MB \\(100%\\)"));
        assertNotNull(((BitmapDrawable) ((ImageView) details.findViewById(R.id.thumbnail_image)).getDrawable()).getBitmap());
        assertEquals(R.drawable.library_book_button_gray, shadowOf(details.findViewById(R.id.command_button).getBackground()).getCreatedFromResId());

        // Delete removes the cached pages but keeps the thumbnail file, so the cover still shows
        // and the percentage drops to 0.
        details.findViewById(R.id.delete_button).performClick();
        TestHost.runUntil(() -> text(screen, R.id.size_text).endsWith("(0%)"));
        File[] left = details.getFileStreamPath(Book.getCacheDirectory(1)).listFiles();
        assertEquals(1, left.length);
        assertEquals(Book.getThumbnailCacheFile(), left[0].getName());
        // Deleting the pages does not stop the free book 1 from opening, with result code 1.
        details.findViewById(R.id.command_button).performClick();
        assertEquals(1, shadowOf(details).getResultCode());

        // Paid book 3 has no listener on either its command button or its cover, and the screen
        // does not finish.
        LibraryBookActivity paid = detailsOf(3);
        assertFalse(paid.findViewById(R.id.command_button).performClick());
        assertFalse(paid.findViewById(R.id.thumbnail_image).performClick());
        assertFalse(paid.isFinishing());
        LibraryBookActivity closed = detailsOf(4);
        // Book 4 gets no command listener; once its button is shown it is red and the result stays
        // RESULT_CANCELED.
        assertFalse(closed.findViewById(R.id.command_button).performClick());
        TestHost.runUntil(() -> closed.findViewById(R.id.command_button).getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.library_book_button_red, shadowOf(closed.findViewById(R.id.command_button).getBackground()).getCreatedFromResId());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(closed).getResultCode());
    }

    /**
     * Builds a details screen for one book and returns once its overlay is hidden, i.e. loading
     * has finished.
     */
    private LibraryBookActivity detailsOf(int bookId) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LibraryBookActivity.class).putExtra("book_id", bookId);
        LibraryBookActivity details = Robolectric.buildActivity(LibraryBookActivity.class, intent).setup().get();
        TestHost.runUntil(() -> details.findViewById(R.id.overlay_screen).getVisibility() == View.INVISIBLE);
        return details;
    }

    /** Downloads every page of the book through DownloadService, as the reader queues them. */
    private void cacheAllPages(Book book) throws Exception {
        // Sets the window size the page entries are made under, as the reader would have one by
        // then.
        Preferences.getInstance().mWindowSize = new Point(480, 800);
        SQLiteDatabase db = new OpenHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        for (Page page : Page.collect(db, book.mBookId)) {
            DownloadService.add(RuntimeEnvironment.getApplication(), 2, book, page, false);
        }
        db.close();
        // Returns only after the queue is empty, so callers see every page on disk.
        TestHost.runUntil(() -> DownloadService.countQueueEntries() == 0);
    }

    /**
     * Reads the text of the TextView with the given id under parent.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Returns the resource id the image view's drawable was created from, via its Robolectric
     * shadow.
     */
    private static int resource(View row, int id) {
        ImageView image = (ImageView) row.findViewById(id);
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    /**
     * Returns the resource id behind the row's command button background, the colour used to check
     * each book's state.
     */
    private static int background(View row) {
        return shadowOf(row.findViewById(R.id.command_button).getBackground()).getCreatedFromResId();
    }
}
