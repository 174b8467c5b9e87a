/*
 * Drives BookActivity under Robolectric against the local store server started by TestHost, with
 * the library stored and a 480x800 window size. Most tests open the reader with open(), which
 * chooses the book, builds the activity, gives it focus and waits for the download queue to empty.
 * Each test then checks screen state through findViewById, the started intents and the database.
 * The helpers below simulate frames, taps and touches and read layout rules and the page label.
 */
package jp.co.zenbelor.zippogirl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import jp.co.zenbelor.zippogirl.data.Book;
import jp.co.zenbelor.zippogirl.data.Bookmark;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import store.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class BookActivityTest {
    private StoreServer mStore;
    private Application mApp;
    private SQLiteDatabase mDb;
    /**
     * Set only by open(); the slideshow test uses it to stop and restart the activity it opened.
     */
    private ActivityController<BookActivity> mController;

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        mStore = TestHost.startStore();
        TestHost.storeLibrary();
        // Preferences is a process-wide singleton, so the size set here is the one the activities
        // read.
        Preferences.getInstance().mWindowSize = new Point(480, 800);
        mApp = RuntimeEnvironment.getApplication();
        // The test's own handle, used to prepare rows and to check what the reader saved; it is
        // closed in tearDown before the server stops.
        mDb = new OpenHelper(mApp).getWritableDatabase();
    }

    @After
    public void tearDown() {
        mDb.close();
        mStore.stop();
    }

    @Test
    public void readerOpensLastPageQueuesPagesDrawsCellsAndFollowsSeekBarAndSwipes() throws Exception {
        // A saved last page of 9 on a three-page book: the test expects the reader to open at 3/3
        // and to save 3 back.
        Book stored = Book.get(mDb, 1);
        stored.mLastPage = 9;
        stored.save(mDb);
        // Book 2 is queued in DownloadService before the reader opens. The service starts are
        // expected in order: book 2 first, then page 103.
        DownloadService.add(mApp, 1, Book.get(mDb, 2), null, false);
        Preferences.getInstance().mBookId = 1;
        ActivityController<BookActivity> controller = Robolectric.buildActivity(BookActivity.class).setup();
        // Window focus is given by hand, as AppRunner does for each new top activity.
        controller.windowFocusChanged(true);
        BookActivity book = controller.get();

        assertEquals("3/3", label(book));
        assertEquals(View.VISIBLE, book.findViewById(R.id.progress_box).getVisibility());
        assertEquals(2, shadowOf(mApp).getNextStartedService().getIntExtra("book_id", 0));
        assertEquals(103, shadowOf(mApp).getNextStartedService().getIntExtra("page_id", 0));
        Book opened = Book.get(mDb, 1);
        assertTrue(opened.mRead && opened.mOpened);
        assertEquals(3, opened.mLastPage);
        // Frames are drawn after the download queue empties so the progress box can finish hiding
        // before it is checked.
        waitForPages(book);
        frames(book, 40);
        assertEquals(View.GONE, book.findViewById(R.id.progress_box).getVisibility());
        // Book 2's thumbnail file is expected to be absent.
        assertFalse(new File(mApp.getFileStreamPath(Book.getCacheDirectory(2)), Book.getThumbnailCacheFile()).exists());
        BookPagerView pager = (BookPagerView) book.findViewById(R.id.book_pager);
        // Child 0 of a BookImageView is its page ImageView; children from 1 on are link marks in
        // link order.
        BitmapDrawable page = (BitmapDrawable) ((ImageView) ((BookImageView) pager.getCurrentPageView()).getChildAt(0)).getDrawable();
        assertEquals(480, page.getBitmap().getWidth());
        assertEquals(640, page.getBitmap().getHeight());

        SeekBar seeker = (SeekBar) book.findViewById(R.id.page_seeker);
        // Progress is zero-based: progress 0 is expected to show page 1/3 and save last page 1.
        seeker.setProgress(0);
        shadowOf(seeker).getOnSeekBarChangeListener().onStopTrackingTouch(seeker);
        frames(book, 40);
        assertEquals("1/3", label(book));
        assertEquals(1, Book.get(mDb, 1).mLastPage);
        // The first link mark of page 1, kept so its state can be checked after the page is left.
        View mark = ((BookImageView) pager.getCurrentPageView()).getChildAt(1);
        assertEquals(View.VISIBLE, mark.getVisibility());

        // A swipe from x 300 to x 50, 25 px left per move over 120 ms, is expected to advance
        // exactly one page.
        long time = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 300, 200, 0));
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, 300 - i * 25, 200, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time + 120, MotionEvent.ACTION_UP, 50, 200, 0));
        frames(book, 40);
        assertEquals("2/3", label(book));
        assertEquals(2, Book.get(mDb, 1).mLastPage);
        // The mark of the page that was left is hidden again.
        assertEquals(View.GONE, mark.getVisibility());
    }

    @Test
    public void noBookChosenOpensLibraryListAndTheChosenBookOpens() throws Exception {
        // Built without open(), so no book is chosen here; the test expects the library list to be
        // requested at once.
        ActivityController<BookActivity> controller = Robolectric.buildActivity(BookActivity.class).setup();
        controller.windowFocusChanged(true);
        BookActivity book = controller.get();
        IntentForResult list = shadowOf(book).getNextStartedActivityForResult();
        assertEquals(LibraryListActivity.class.getName(), list.intent.getComponent().getClassName());

        // The list closed without a choice leaves no book: the panel's book buttons do nothing.
        shadowOf(book).receiveResult(list.intent, 0, null);
        book.findViewById(R.id.index_button).performClick();
        book.findViewById(R.id.bookmark_button).performClick();
        book.findViewById(R.id.slideshow_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(book).getNextStartedActivityForResult());
        // The result code carries the chosen book id: code 2 is expected to open that four-page
        // book at 1/4.
        shadowOf(book).receiveResult(list.intent, 2, null);
        assertEquals("1/4", label(book));
        // The singleton is zeroed before load, so the 2 read back must come from the saved
        // preferences, not from memory.
        Preferences.getInstance().mBookId = 0;
        Preferences.getInstance().load(book);
        assertEquals(2, Preferences.getInstance().mBookId);
    }

    @Test
    public void tapTogglesPanelsAndBannerFollowsClosesAndOpensLinksOutside() throws Exception {
        BookActivity book = open(1);
        WebView banner = (WebView) book.findViewById(R.id.book_banner);
        DisplayMetrics metrics = book.getResources().getDisplayMetrics();
        // The banner size is the screen width in scaled-density units, truncated to an int.
        assertTrue(shadowOf(banner).getLastLoadedUrl().endsWith("/banner?book_id=1&size=" + (int) (metrics.widthPixels / metrics.scaledDensity)));
        // With the panels shown, the banner sits above the foot panel.
        assertEquals(R.id.foot_panel, rule(banner, RelativeLayout.ABOVE));

        // A tap at x 100, y 1 on the page view toggles both panels, and the banner then aligns
        // with the parent's bottom instead.
        tap(((BookPagerView) book.findViewById(R.id.book_pager)).getCurrentPageView(), 100);
        frames(book, 30);
        assertEquals(View.GONE, book.findViewById(R.id.head_panel).getVisibility());
        assertEquals(View.GONE, book.findViewById(R.id.foot_panel).getVisibility());
        assertEquals(RelativeLayout.TRUE, rule(banner, RelativeLayout.ALIGN_PARENT_BOTTOM));
        tap(((BookPagerView) book.findViewById(R.id.book_pager)).getCurrentPageView(), 100);
        frames(book, 30);
        assertEquals(View.VISIBLE, book.findViewById(R.id.head_panel).getVisibility());
        assertEquals(R.id.foot_panel, rule(banner, RelativeLayout.ABOVE));

        // Robolectric gives the WebView no size: the host gives it its width.
        banner.setRight(320);
        // A tap at x 1 is expected to leave the banner; a tap at its last pixel, 319, is expected
        // to hide it.
        tap(banner, 1);
        assertEquals(View.VISIBLE, banner.getVisibility());
        tap(banner, banner.getWidth() - 1);
        assertEquals(View.GONE, banner.getVisibility());
        // true means the reader handles the URL itself; the next started activity is expected to
        // carry that URL.
        assertTrue(shadowOf(banner).getWebViewClient().shouldOverrideUrlLoading(banner, "http://www.example.com/books/1"));
        assertEquals(Uri.parse("http://www.example.com/books/1"), shadowOf(book).getNextStartedActivity().getData());
    }

    @Test
    public void bookmarkButtonMarksAndUnmarksPageOnScreen() throws Exception {
        BookActivity book = open(1);
        View button = book.findViewById(R.id.bookmark_button);

        // Page.collect is in sequence order, so index 0 is the page on screen. A marked page has a
        // non-zero mMarkedAt, and the button background switches between the add and remove
        // drawables.
        button.performClick();
        assertTrue(Page.collect(mDb, 1).get(0).mMarkedAt != 0);
        assertEquals(R.drawable.book_bookmark_remove_button, shadowOf(button.getBackground()).getCreatedFromResId());
        button.performClick();
        assertEquals(0, Page.collect(mDb, 1).get(0).mMarkedAt);
        assertEquals(R.drawable.book_bookmark_add_button, shadowOf(button.getBackground()).getCreatedFromResId());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void indexShowsListOrGridWithThumbnailsFiltersBookmarksAndOpensTappedPage() throws Exception {
        BookActivity book = open(1);
        // Page 3 is marked before the index opens, so the bookmark filter has exactly one entry.
        Bookmark.mark(mDb, Page.collect(mDb, 1).get(2));
        IndexPageListActivity list = Robolectric.buildActivity(IndexPageListActivity.class, index(book, IndexPageListActivity.class)).setup().get();
        AbsListView rows = (AbsListView) list.findViewById(R.id.index_list);
        // Waits until the list has laid out two rows, then checks their titles and the loaded
        // thumbnail of the second row.
        TestHost.runUntil(() -> rows.getChildCount() == 2);
        assertEquals("Morning", ((TextView) rows.getChildAt(0).findViewById(R.id.page_title)).getText().toString());
        assertEquals("Evening", ((TextView) rows.getChildAt(1).findViewById(R.id.page_title)).getText().toString());
        assertNotNull(((BitmapDrawable) ((ImageView) rows.getChildAt(1).findViewById(R.id.thumbnail_image)).getDrawable()).getBitmap());
        // Once its thumbnail has loaded, a row's progress box is INVISIBLE.
        assertEquals(View.INVISIBLE, rows.getChildAt(1).findViewById(R.id.progress_box).getVisibility());
        shadowOf(list).clickMenuItem(R.id.menu_item_bookmark);
        assertEquals(1, rows.getAdapter().getCount());
        shadowOf(rows).performItemClick(0);
        // The result code is the tapped page's sequence; given back to the reader it is expected
        // to show 3/3.
        assertEquals(3, shadowOf(list).getResultCode());
        shadowOf(book).receiveResult(new Intent(book, IndexPageListActivity.class), 3, null);
        assertEquals("3/3", label(book));

        // Book 2 is expected to open the photo grid index instead; the fourth cell (position 3)
        // returns 4.
        BookActivity photos = open(2);
        IndexPhotoGridActivity grid = Robolectric.buildActivity(IndexPhotoGridActivity.class, index(photos, IndexPhotoGridActivity.class)).setup().get();
        AbsListView cells = (AbsListView) grid.findViewById(R.id.index_grid);
        TestHost.runUntil(() -> cells.getChildCount() == 4);
        ImageView cell = (ImageView) ((ViewGroup) cells.getChildAt(3)).getChildAt(0);
        assertNotNull(((BitmapDrawable) cell.getDrawable()).getBitmap());
        shadowOf(cells).performItemClick(3);
        assertEquals(4, shadowOf(grid).getResultCode());
    }

    @Test
    public void slideshowHidesPanelsAndBannerAdvancesWrapsAndStopsOnBack() throws Exception {
        BookActivity book = open(1);
        book.findViewById(R.id.slideshow_button).performClick();
        frames(book, 30);
        assertEquals(View.GONE, book.findViewById(R.id.head_panel).getVisibility());
        assertEquals(View.GONE, book.findViewById(R.id.book_banner).getVisibility());

        // Each 5 s of looper time is expected to advance one page, wrapping from 3/3 back to 1/3.
        String[] labels = { "2/3", "3/3", "1/3" };
        for (String expected : labels) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertEquals(expected, label(book));
        }
        BookPagerView pager = (BookPagerView) book.findViewById(R.id.book_pager);
        // Link marks stay hidden during the slideshow.
        assertEquals(View.GONE, ((BookImageView) pager.getCurrentPageView()).getChildAt(1).getVisibility());
        // Stopped, the reader pages no more; started again, the slideshow goes on.
        mController.pause().stop();
        // Ten seconds while stopped leave the label at 1/3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("1/3", label(book));
        mController.start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("2/3", label(book));
        // Back during the slideshow is expected to end the slideshow without finishing the
        // activity: the label stays 2/3.
        TestHost.pressBack(book);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("2/3", label(book));
        assertFalse(book.isFinishing());
    }

    @Test
    public void linkMarkPlaysSoundAndOpensLinkUrl() throws Exception {
        // Gives every media source a 300 ms duration and no preparation delay, so the sound can
        // play under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        BookActivity book = open(1);
        BookPagerView pager = (BookPagerView) book.findViewById(R.id.book_pager);

        ((BookImageView) pager.getCurrentPageView()).getChildAt(1).performClick();
        // No log lines under the "DBG" tag are expected from the click.
        assertTrue(ShadowLog.getLogsForTag("DBG").isEmpty());
        Intent opened = shadowOf(book).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("http://www.example.com/spring-walk"), opened.getData());
    }

    @Test
    public void shareFallsBackToWebInformationOpensAndBackLeaves() throws Exception {
        BookActivity book = open(1);
        // With activity checks on, starting an intent that nothing resolves fails, so handle()
        // registers a handler for each URI the test expects.
        shadowOf(mApp).checkActivities(true);
        handle("fb://feed");
        handle("http://www.twitter.com");

        // The share buttons are reached through the activity's touch dispatch rather than
        // performClick.
        touchCentre(book, book.findViewById(R.id.facebook_button));
        assertEquals(Uri.parse("fb://feed"), shadowOf(book).getNextStartedActivity().getData());
        touchCentre(book, book.findViewById(R.id.twitter_button));
        assertEquals(Uri.parse("http://www.twitter.com"), shadowOf(book).getNextStartedActivity().getData());
        book.findViewById(R.id.information_button).performClick();
        Intent information = shadowOf(book).getNextStartedActivity();
        Activity shown = Robolectric.buildActivity(InformationActivity.class, information).setup().get();
        // The information image is the first child of the first child of the content view.
        ImageView image = (ImageView) ((ViewGroup) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals(R.drawable.information, shadowOf(image.getDrawable()).getCreatedFromResId());

        // Without a slideshow running, back is expected to finish the reader.
        TestHost.pressBack(book);
        assertTrue(book.isFinishing());
    }

    private BookActivity open(int bookId) throws Exception {
        Preferences.getInstance().mBookId = bookId;
        mController = Robolectric.buildActivity(BookActivity.class).setup();
        mController.windowFocusChanged(true);
        waitForPages(mController.get());
        return mController.get();
    }

    private static void waitForPages(BookActivity book) throws Exception {
        // Ready means the download queue is empty and the download progress view is GONE;
        // TestHost.runUntil polls until both hold.
        TestHost.runUntil(() -> DownloadService.countQueueEntries() == 0
                && book.findViewById(R.id.download_progress).getVisibility() == View.GONE);
    }

    private Intent index(BookActivity book, Class<?> expected) {
        // The index button decides the index activity; the caller passes the class it expects for
        // that book.
        book.findViewById(R.id.index_button).performClick();
        Intent intent = shadowOf(book).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private void handle(String uri) {
        // The resolver names an activity outside the app package, so the intent resolves under
        // activity checks.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "other.app";
        info.activityInfo.name = "other.app.View";
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    /** Frames drawn by the host while the main looper runs: animations and scrolls go on. */
    private static void frames(Activity activity, int count) {
        // The canvas matches the 480x800 window size. Each frame idles the looper 20 ms and then
        // draws, so 40 frames are about 800 ms.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < count; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    private static void tap(View view, float x) {
        long time = SystemClock.uptimeMillis();
        // Down and up 50 ms apart at y 1, short enough for the page view's detector to report a
        // single tap.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, 1, 0));
    }

    /** A touch at the view's centre, given to the window as the screen gives it. */
    private static void touchCentre(Activity activity, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Window coordinates are used because the events go through the activity's dispatch, not
        // the view's.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int rule(View view, int verb) {
        // The rule array is indexed by verb: it holds an anchor view id, RelativeLayout.TRUE for a
        // set boolean rule, or 0 when the rule is absent.
        return ((RelativeLayout.LayoutParams) view.getLayoutParams()).getRules()[verb];
    }

    private static String label(BookActivity book) {
        // The page label reads "current/total", for example "2/3".
        return ((TextView) book.findViewById(R.id.page_text)).getText().toString();
    }
}
