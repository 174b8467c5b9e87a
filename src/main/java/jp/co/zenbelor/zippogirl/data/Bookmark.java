/*
 * Stores page bookmarks in a bookmark table as rows of book id, page sequence ("mark") and the
 * time marked in epoch seconds, and mirrors that time in Page.mMarkedAt, where 0 means not marked.
 */
package jp.co.zenbelor.zippogirl.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class Bookmark {
    public static void createTable(final SQLiteDatabase db) {
        String statement = "CREATE TABLE bookmark ( book_id INTEGER, mark INTEGER, marked_at INTEGER);";
        db.execSQL(statement);
    }

    public static void updateTable(final SQLiteDatabase db, final int oldVersion, final int newVersion) {}

    public static void collect(final SQLiteDatabase db, final int bookId, final ArrayList<Page> pages) {
        // Applies each stored row to the first page with a matching sequence. Rows with no
        // matching page are ignored.
        String statement = String.format("SELECT * FROM bookmark WHERE book_id = %d", bookId);

        Cursor cursor = db.rawQuery(statement, null);
        if (cursor.moveToFirst()) {
            do {
                int mark = cursor.getInt(cursor.getColumnIndex("mark"));
                for (int i = 0; i < pages.size(); i++) {
                    if (pages.get(i).mSequence == mark) {
                        pages.get(i).mMarkedAt = cursor.getInt(cursor.getColumnIndex("marked_at"));
                        break;
                    }
                }
            } while (cursor.moveToNext());
        }

        cursor.close();
    }

    public static void mark(final SQLiteDatabase db, final Page page) {
        String sStatement = String.format("SELECT marked_at FROM bookmark " +
                "WHERE book_id = %d AND mark = %d", page.mBookId, page.mSequence);
        Cursor cursor = db.rawQuery(sStatement, null);
        if (cursor.moveToFirst()) {
            page.mMarkedAt = cursor.getInt(0);
        }
        cursor.close();

        // A row is inserted only when mMarkedAt is still 0 after the lookup, so marking an already
        // stored page adds no second row.
        if (page.mMarkedAt == 0) {
            page.mMarkedAt = (int) (System.currentTimeMillis() / 1000);
            String iStatement = String.format(
                    "INSERT INTO bookmark (book_id, mark, marked_at) VALUES " +
                    "(%d, %d, %d)",
                    page.mBookId, page.mSequence, page.mMarkedAt);
            db.execSQL(iStatement);
        }
    }

    public static void unmark(final SQLiteDatabase db, final Page page) {
        String dStatement = String.format("DELETE FROM bookmark " +
                "WHERE book_id = %d AND mark = %d", page.mBookId, page.mSequence);
        // Deletes every row for this book and page, then resets the page to unmarked.
        db.execSQL(dStatement);
        page.mMarkedAt = 0;
    }

}
