/*
 * Checks the app's local library database with one JSON library of a single book (id 7, two pages,
 * one link on page 71). The first test opens the database through OpenHelper, loads the JSON with
 * Book.updateAll, adds a bookmark row by hand and reads it all back through Book.collectAll,
 * Page.collect and Link.collect. The second loads the same JSON twice with reader fields changed
 * in between, then opens LibraryListActivity and waits through TestHost.runUntil for its list to
 * show the book.
 */
package jp.co.zenbelor.zippogirl.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;

import jp.co.zenbelor.zippogirl.LibraryListActivity;
import jp.co.zenbelor.zippogirl.R;
import jp.co.zenbelor.zippogirl.TestHost;
import jp.co.zenbelor.zippogirl.misc.OpenHelper;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryDataTest {

    /**
     * Single-quoted keys and strings are accepted by org.json, so the literal needs no escaping.
     * The pages are given as sequence 2, then 1, so the checks below show Page.collect sorting by
     * sequence or page id rather than keeping the given order.
     */
    private static final String LIBRARY = "["
        + "{'book_id':7,'renewed':true,'product_id':null,'style':1,'price':0,'title':'Seven','author':'A',"
        + "'outline':'O','direction':0,'page_count':2,'released_on':100,'released_at':100,'updated_at':500,"
        + "'closed':false,'pages':["
        + "{'page_id':72,'sequence':2,'format':'png','title':'Two','listed':false,'links':[]},"
        + "{'page_id':71,'sequence':1,'format':'png','title':'One','listed':true,'links':["
        + "{'link_id':9,'x':0.25,'y':0.5,'width':0.5,'height':0.125,'statement':'http://example.com/'}]}]}]";

    @Test
    public void helperCreatesTablesAndLibraryComesBackThroughCollect() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = new OpenHelper(context).getWritableDatabase();
        // Counts only the five named tables, so any other table the helper creates does not change
        // the expected 5.
        Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' "
            + "AND name IN ('category', 'book', 'page', 'link', 'bookmark')", null);
        assertEquals(5, tables.getCount());
        tables.close();

        Book.updateAll(db, new JSONArray(LIBRARY), context);
        // Mark 2 matches the page whose sequence is 2 (page_id 72), not a page id, which is why
        // only that page reads back marked_at 1234.
        db.execSQL("INSERT INTO bookmark (book_id, mark, marked_at) VALUES (7, 2, 1234)");

        ArrayList<Book> books = Book.collectAll(db);
        assertEquals(1, books.size());
        assertEquals("Seven", books.get(0).mTitle);
        assertEquals(500, books.get(0).mUpdatedAt);
        assertTrue(context.getFileStreamPath(Book.getCacheDirectory(7)).isDirectory());

        ArrayList<Page> pages = Page.collect(db, 7);
        assertEquals(2, pages.size());
        assertEquals(71, pages.get(0).mPageId);
        assertTrue(pages.get(0).mListed);
        // Page 71 has no bookmark row, so its marked time reads as 0.
        assertEquals(0, pages.get(0).mMarkedAt);
        assertEquals(72, pages.get(1).mPageId);
        assertFalse(pages.get(1).mListed);
        assertEquals(1234, pages.get(1).mMarkedAt);

        ArrayList<Link> links = Link.collect(db, 71);
        assertEquals(1, links.size());
        assertEquals("http://example.com/", links.get(0).mStatement);
        assertEquals(0.25f, links.get(0).mX, 0.0001f);
        assertEquals(0.125f, links.get(0).mHeight, 0.0001f);
        // A page without links gives an empty list, not null.
        assertTrue(Link.collect(db, 72).isEmpty());
        db.close();
    }

    @Test
    public void renewedBookKeepsReadFlagAndLastPageAndListShowsItUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = new OpenHelper(context).getWritableDatabase();
        Book.updateAll(db, new JSONArray(LIBRARY), context);
        Book book = Book.get(db, 7);
        assertFalse(book.mRead);
        // A book just loaded is unread and starts on page 1.
        assertEquals(1, book.mLastPage);
        book.mRead = true;
        book.mOpened = true;
        book.mLastPage = 2;
        book.save(db);

        // Loading the same renewed book again keeps mRead and mLastPage from the saved row but
        // clears mOpened.
        Book.updateAll(db, new JSONArray(LIBRARY), context);
        Book renewed = Book.get(db, 7);
        assertTrue(renewed.mRead);
        assertFalse(renewed.mOpened);
        assertEquals(2, renewed.mLastPage);
        db.close();

        // Clears the Preferences fields and the download queue that may be left over before the
        // activity starts.
        TestHost.reset();
        LibraryListActivity list = Robolectric.buildActivity(LibraryListActivity.class).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.book_list);
        // Pumps the main looper and started services until the one book's row is there; runUntil
        // fails with "timed out" after 20 seconds.
        TestHost.runUntil(() -> rows.getChildCount() == 1);
        ImageView mark = (ImageView) rows.getChildAt(0).findViewById(R.id.mark_image);
        assertEquals(R.drawable.library_up, shadowOf(mark.getDrawable()).getCreatedFromResId());
    }
}
