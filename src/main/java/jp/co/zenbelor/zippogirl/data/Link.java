/*
 * Moves page link areas between the server's JSON, the link table and Link objects. register
 * stores one page's links, collect reads a page's links back, and deleteAll removes every link of
 * a book. Coordinates are stored as REAL and read back as float.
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
 * One link area of a page. The area is given in fractions (0 to 1) of the page's width and
 * height; mStatement is the URL the link opens.
 */
public class Link {
    public int mLinkId;
    public int mBookId;
    public int mPageId;
    public float mX;
    public float mY;
    public float mWidth;
    public float mHeight;
    public String mStatement;

    public static void createTable(final SQLiteDatabase db) {
        String statement = "CREATE TABLE link ( link_id INTEGER, book_id INTEGER, page_id INTEGER, x REAL, y REAL, "
                         + "width REAL, height REAL, statement TEXT, PRIMARY KEY (link_id));";
        db.execSQL(statement);
    }

    /**
     * Does nothing, so version upgrades leave the link table unchanged.
     */
    public static void updateTable(final SQLiteDatabase db, final int oldVersion, final int newVersion) {}

    public static void deleteAll(final SQLiteDatabase db, final int bookId) {
        // Removes by book, not by page, so all of a book's pages lose their links at once.
        db.delete("link", "book_id = ?", new String[] { String.valueOf(bookId) });
    }

    /**
     * replace overwrites a row with the same link_id instead of adding a duplicate. A missing key
     * makes the get call throw JSONException part way through, leaving the links before it already
     * written.
     */
    public static void register(final SQLiteDatabase db, final int bookId, final int pageId, final JSONArray links) throws JSONException {
        for (int i = 0; i < links.length(); i++) {
            JSONObject link = links.getJSONObject(i);

            ContentValues values = new ContentValues();
            values.put("link_id", link.getInt("link_id"));
            values.put("book_id", bookId);
            values.put("page_id", pageId);
            values.put("x", link.getDouble("x"));
            values.put("y", link.getDouble("y"));
            values.put("width", link.getDouble("width"));
            values.put("height", link.getDouble("height"));
            values.put("statement", link.getString("statement"));
            db.replace("link", null, values);
        }
    }

    public static ArrayList<Link> collect(final SQLiteDatabase db, final int pageId) {
        ArrayList<Link> links = new ArrayList<Link>();

        // Rows come in link_id order, which fixes the order of the marks in BookImageView.
        Cursor cursor = db.rawQuery("SELECT * FROM link WHERE page_id = ? ORDER BY link_id",
                                    new String[] { String.valueOf(pageId) });
        // When the page has no links the cursor is empty and an empty list is returned.
        if (cursor.moveToFirst()) {
            do {
                Link link = new Link();
                link.mLinkId = cursor.getInt(cursor.getColumnIndex("link_id"));
                link.mBookId = cursor.getInt(cursor.getColumnIndex("book_id"));
                link.mPageId = cursor.getInt(cursor.getColumnIndex("page_id"));
                link.mX = cursor.getFloat(cursor.getColumnIndex("x"));
                link.mY = cursor.getFloat(cursor.getColumnIndex("y"));
                link.mWidth = cursor.getFloat(cursor.getColumnIndex("width"));
                link.mHeight = cursor.getFloat(cursor.getColumnIndex("height"));
                link.mStatement = cursor.getString(cursor.getColumnIndex("statement"));
                links.add(link);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return links;
    }
}
