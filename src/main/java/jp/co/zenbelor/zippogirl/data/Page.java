/*
 * Moves book pages between the server's JSON, the page table and Page objects. register writes
 * each page and passes that page's "links" array to Link.register. collect reads a book's pages in
 * sequence order and then hands the filled list to Bookmark.collect. deleteAll clears only page
 * rows; links are removed separately through Link.
 */
package jp.co.zenbelor.zippogirl.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row of the page table. mMarkedAt comes from the bookmark table, 0 when the page is not marked.
 */
public class Page {
    /** ページ ID */
    public int mPageId;

    /** 書籍 ID */
    public int mBookId;

    /** ページ番号（1 から） */
    public int mSequence;

    /** 画像形式（jpg, png, pdf, mp4） */
    public String mFormat;

    /** ページの題名 */
    public String mTitle;

    /** 目次に載せるか？ */
    public boolean mListed;

    /** しおりを挟んだ日時 */
    public int mMarkedAt;

    public static void createTable(final SQLiteDatabase db) {
        String statement = "CREATE TABLE page ( page_id INTEGER, book_id INTEGER, sequence INTEGER, format TEXT, "
                         + "title TEXT, listed INTEGER, PRIMARY KEY (page_id));";
        db.execSQL(statement);
    }

    /**
     * Does nothing, so version upgrades leave the page table unchanged.
     */
    public static void updateTable(final SQLiteDatabase db, final int oldVersion, final int newVersion) {}

    public static void deleteAll(final SQLiteDatabase db, final int bookId) {
        // Only the page table is touched here; the book's link rows stay until Link.deleteAll
        // removes them.
        db.delete("page", "book_id = ?", new String[] { String.valueOf(bookId) });
    }

    /**
     * Stores every page of a book and hands each page's links to Link.
     */
    public static void register(final SQLiteDatabase db, final int bookId, final JSONArray pages) throws JSONException {
        for (int i = 0; i < pages.length(); i++) {
            JSONObject page = pages.getJSONObject(i);
            // The page id is read once and used both as the row key and as the page the links
            // belong to.
            int pageId = page.getInt("page_id");

            ContentValues values = new ContentValues();
            values.put("page_id", pageId);
            values.put("book_id", bookId);
            values.put("sequence", page.getInt("sequence"));
            values.put("format", page.getString("format"));
            // isNull is true for both a missing key and a JSON null, and either case stores SQL
            // NULL; getString would throw on a missing key.
            if (page.isNull("title")) {
                values.put("title", (String) null);
            } else {
                values.put("title", page.getString("title"));
            }
            // The boolean is stored as 1 or 0, and collect turns any non-zero value back into
            // true.
            values.put("listed", page.getBoolean("listed") ? 1 : 0);
            // replace on the page_id primary key overwrites a page that was already stored.
            db.replace("page", null, values);

            // Every page object must carry a "links" array, even an empty one, or JSONException is
            // thrown after the page row is written.
            Link.register(db, bookId, pageId, page.getJSONArray("links"));
        }
    }

    /**
     * A book's pages in sequence order, with their bookmarks.
     */
    public static ArrayList<Page> collect(final SQLiteDatabase db, final int bookId) {
        ArrayList<Page> pages = new ArrayList<Page>();

        // The list comes back ordered by sequence, so index 0 is page 1 when sequences start at 1.
        Cursor cursor = db.rawQuery("SELECT * FROM page WHERE book_id = ? ORDER BY sequence",
                                    new String[] { String.valueOf(bookId) });
        if (cursor.moveToFirst()) {
            do {
                Page page = new Page();
                page.mPageId = cursor.getInt(cursor.getColumnIndex("page_id"));
                page.mBookId = cursor.getInt(cursor.getColumnIndex("book_id"));
                page.mSequence = cursor.getInt(cursor.getColumnIndex("sequence"));
                page.mFormat = cursor.getString(cursor.getColumnIndex("format"));
                page.mTitle = cursor.getString(cursor.getColumnIndex("title"));
                page.mListed = cursor.getInt(cursor.getColumnIndex("listed")) != 0;
                pages.add(page);
            } while (cursor.moveToNext());
        }
        cursor.close();

        // Bookmark.collect is given the same list objects after the cursor is closed, so it works
        // on the pages returned here.
        Bookmark.collect(db, bookId, pages);

        return pages;
    }
}
