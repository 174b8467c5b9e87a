/*
 * Keeps the list of books in a SQLite table named book and one cache directory per book under the
 * app's files directory. updateAll merges a server JSON array into the table: it matches local
 * rows by book_id, rewrites the rows flagged "renewed" (resetting their cache, pages and links)
 * while keeping read state and last page, and deletes rows missing from the array. The query
 * methods turn rows into Book objects through cursor2book. The cache helpers build file names
 * inside the "book%08d" directory and measure how much of a book is cached. loadPageCellImage
 * undoes a byte XOR before decoding a cached cell.
 */
package jp.co.zenbelor.zippogirl.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import jp.co.zenbelor.zippogirl.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Book {
    //-----------------------------------------------------------------------------------------
    //
    // ▼▼▼ 【メンバ変数】 ▼▼▼
    //
    //-----------------------------------------------------------------------------------------

    /** 書籍 ID */
    public int mBookId;

    /** 製品 ID */
    public String mProductId;

    /** 本のスタイル */
    public int mStyle;

    /** 本の値段 */
    public int mPrice;

    /** 本の題名 */
    public String mTitle;

    /** 本の著者 */
    public String mAuthor;

    /** 本の解説 */
    public String mOutline;

    /** 本の方向 */
    public int mDirection;

    /** 本のページ数 */
    public int mPageCount;

    /** リリース日 */
    public int mReleasedOn;

    /** リリース日時 */
    public int mReleasedAt;

    /** 本のライブラリ更新日時 */
    public int mUpdatedAt;

    /** 本が読まれたか？ */
    public boolean mRead;

    /** 本が開かれたか？ */
    public boolean mOpened;

    /** 本が閉じられたか？ */
    public boolean mClosed;

    /** 最後にめくったページ */
    public int mLastPage;


    //-----------------------------------------------------------------------------------------
    //
    // ▼▼▼ 【コンストラクタ】 ▼▼▼
    //
    //-----------------------------------------------------------------------------------------

    public Book() {
        // A new Book starts unopened, unread and not closed, at page 1, matching what updateAll
        // writes for a book new to the device.
        mOpened = false;
        mRead = false;
        mClosed = false;
        mLastPage = 1;
    }


    //-----------------------------------------------------------------------------------------
    //
    // ▼▼▼ 【パブリックメソッド】 ▼▼▼
    //
    //-----------------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------
    //
    // ▼▼▼ createTable ▼▼▼
    //
    // 　　 本情報のテーブルを作成する。
    //
    // 　引数:  SQLiteDatabase db　　データベースオブジェクト
    // 　戻値:  なし
    //
    //----------------------------------------------------------------------------------
    public static void createTable(final SQLiteDatabase db) {
        // book_id is the primary key, which lets replace() in updateAll and save overwrite an
        // existing row instead of adding a second one.
        String statement = "CREATE TABLE book ( book_id INTEGER, product_id TEXT, style INTEGER, "
                         + "price INTEGER, title TEXT, author TEXT, outline TEXT, direction INTEGER, "
                         + "page_count INTEGER, released_on INTEGER, released_at INTEGER, updated_at INTEGER, "
                         + "read INTEGER, opened INTEGER, closed INTEGER, last_page INTEGER, PRIMARY KEY (book_id));";

        db.execSQL(statement);
    }

    //----------------------------------------------------------------------------------
    //
    // ▼▼▼ updateTable ▼▼▼
    //
    // 　　 このメソッドは何もしない。
    //
    // 　引数:  SQLiteDatabase db　　データベースオブジェクト
    // 　　　　 int oldVersion　　　　更新前のスキーマバージョン
    // 　　　　 int newVersion　　　　更新後のスキーマバージョン
    // 　戻値:  なし
    //
    //----------------------------------------------------------------------------------
    public static void updateTable(final SQLiteDatabase db, final int oldVersion, final int newVersion) {}

    //----------------------------------------------------------------------------------
    //
    // ▼▼▼ updateAll ▼▼▼
    //
    // 　　 全ての本情報を更新する。
    //
    // 　引数:  SQLiteDatabase db　　データベースオブジェクト
    // 　　　　 JSONArray books　　　JSON 形式の本情報
    // 　　　　 Context context　　　コンテキストオブジェクト
    // 　戻値:  なし
    //
    //----------------------------------------------------------------------------------
    public static void updateAll(final SQLiteDatabase db, final JSONArray books, final Context context) throws JSONException {
        //---------------------- ＜登録済みの本情報を取得＞ ----------------------
        ArrayList<Book> boughtBooks = Book.collectAll(db);
        // Starts as every local book. Each one matched by the JSON is removed, so whatever is left
        // at the end is deleted.
        ArrayList<Book> vanishedBooks = new ArrayList<Book>(boughtBooks);

        //---------------------- ＜情報をマージ＞ ----------------------
        for (int cnt = 0; cnt < books.length(); cnt++) {
            int i;
            JSONObject book = books.getJSONObject(cnt);
            Book localBook = null;

            //---------------------- ＜登録済みの本から更新対象を特定する＞ -------------
            int newBookId = book.getInt("book_id");
            // A matched book is also removed from boughtBooks, so it cannot match again. If the
            // JSON repeats a book_id, the second entry finds no local book and is treated as new.
            for (i = 0; i < boughtBooks.size(); i++) {
                if (boughtBooks.get(i).mBookId == newBookId) {
                    localBook = boughtBooks.get(i);
                    boughtBooks.remove(i);
                    break;
                }
            }

            // Books not flagged "renewed" keep their database row and pages unchanged, and only
            // their cache directory is ensured.
            if (book.getBoolean("renewed")) {
                //---------------------- ＜本情報を更新する＞ ----------------------
                ContentValues values = new ContentValues();
                values.put("book_id", newBookId);
                // A JSON null is stored as SQL NULL instead of the text that getString would
                // return for it.
                if (book.isNull("product_id")) {
                    values.put("product_id", (String) null);
                } else {
                    values.put("product_id", book.getString("product_id"));
                }
                values.put("style", book.getInt("style"));
                values.put("price", book.getInt("price"));
                if (book.isNull("title")) {
                    values.put("title", (String) null);
                } else {
                    values.put("title", book.getString("title"));
                }
                if (book.isNull("author")) {
                    values.put("author", (String) null);
                } else {
                    values.put("author", book.getString("author"));
                }
                if (book.isNull("outline")) {
                    values.put("outline", (String) null);
                } else {
                    values.put("outline", book.getString("outline"));
                }
                values.put("direction", book.getInt("direction"));
                values.put("page_count", book.getInt("page_count"));
                values.put("released_on", book.getInt("released_on"));
                values.put("released_at", book.getInt("released_at"));
                values.put("updated_at", book.getInt("updated_at"));
                // Every renewed book is reset to unopened, so collectMarked returns it afterwards.
                values.put("opened", 0);
                // The server's closed flag is applied only to new books or books already closed
                // locally. A local book that is not closed keeps closed = false. For example,
                // local closed with server not closed gives 0, while local open with server closed
                // stays false.
                if (localBook == null || localBook.mClosed) {
                    if (book.getBoolean("closed")) {
                        values.put("closed", 1);
                    } else {
                        values.put("closed", 0);
                    }
                } else {
                    values.put("closed", localBook.mClosed);
                }
                // A book new to this device starts unread at page 1; one already here keeps its
                // stored read flag and last page.
                if (localBook == null) {
                    values.put("read", 0);
                    values.put("last_page", 1);
                } else {
                    values.put("read", localBook.mRead);
                    values.put("last_page", localBook.mLastPage);
                }

                try {
                    // A failed write is only logged, and the cache, pages and links are still
                    // reset below.
                    db.replace("book", null, values);
                } catch (Exception e) {
                    Log.d("Book", e.toString());
                }

                // 本のキャッシュディレクトリを初期化する。
                Book.initializeCacheDirectory(context, newBookId);

                // 全てのページを削除して登録する。
                Page.deleteAll(db, newBookId);
                // Links are cleared together with the pages before the pages are registered again
                // from the "pages" array.
                Link.deleteAll(db, newBookId);
                Page.register(db, newBookId, book.getJSONArray("pages"));
            } else {
                // Creates the directory only if it is missing, keeping any cached files.
                Book.createCacheDirectory(context, newBookId);
            }

            if (localBook != null) {
                // Removes the book by identity, so only this matched local object leaves the
                // deletion list.
                vanishedBooks.remove(localBook);
            }
        }

        //---------------------- ＜すでに削除された本情報を削除する＞ ----------------------
        StringBuffer bookIds = new StringBuffer();
        // Builds a comma-separated id list. For example, books 3 and 7 give "DELETE FROM book
        // WHERE book_id IN (3, 7)".
        for (int i = 0; i < vanishedBooks.size(); i++) {
            if (i > 0) {
                bookIds.append(", ");
            }
            bookIds.append(String.valueOf(vanishedBooks.get(i).mBookId));
        }
        // Skipped when nothing vanished, which avoids issuing an empty IN () list.
        if (bookIds.length() > 0) {
            String statement = String.format("DELETE FROM book WHERE book_id IN (%s)", bookIds);
            db.execSQL(statement);
        }
    }

    //----------------------------------------------------------------------------------
    //
    // ▼▼▼ collectAll ▼▼▼
    //
    // 　　 全ての本情報を読み込む。
    //
    // 　引数:  SQLiteDatabase db　　データベースオブジェクト
    // 　戻値:  ArrayList<Book>　　　本リスト
    //
    //----------------------------------------------------------------------------------
    public static ArrayList<Book> collectAll(final SQLiteDatabase db) {
        ArrayList<Book> books = new ArrayList<Book>();

        // Newest release first. updateAll does not depend on this order because it searches by id.
        Cursor cursor = db.rawQuery("SELECT * FROM book ORDER BY released_on DESC", null);
        if (cursor.moveToFirst()) {
            do {
                books.add(Book.cursor2book(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return books;
    }

    //----------------------------------------------------------------------------------
    //
    // ▼▼▼ count ▼▼▼
    //
    // 　　 登録済みの本の数を数える。
    //
    // 　引数:  SQLiteDatabase db　　データベースオブジェクト
    // 　戻値:  本数
    //
    //----------------------------------------------------------------------------------
    public static int count(final SQLiteDatabase db) {
        int count = 0;

        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM book", null);
        if (cursor.moveToFirst()) {
            // COUNT(*) always yields one row, so an empty table returns 0.
            count = cursor.getInt(0);
        }
        cursor.close();

        return count;
    }

    //----------------------------------------------------------------------------------
    //
    // ▼▼▼ collectMarked ▼▼▼
    //
    // 　　 まだ開かれていない本情報を読み込む。
    //
    // 　引数:  SQLiteDatabase db　　データベースオブジェクト
    // 　戻値:  ArrayList<Book>　　　本リスト
    //
    //----------------------------------------------------------------------------------
    public static ArrayList<Book> collectMarked(final SQLiteDatabase db) {
        ArrayList<Book> books = new ArrayList<Book>();

        // Unordered rows whose opened flag is 0, such as books just rewritten by updateAll.
        Cursor cursor = db.rawQuery("SELECT * FROM book WHERE opened = 0", null);
        if (cursor.moveToFirst()) {
            do {
                books.add(Book.cursor2book(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return books;
    }

    //----------------------------------------------------------------------------------
    //
    // ▼▼▼ get ▼▼▼
    //
    // 　　 本 ID で本情報を取得する。
    //
    // 　引数:  SQLiteDatabase db　　データベースオブジェクト
    // 　　　　 int bookId　　　　　　本 ID
    // 　戻値:  Book　　　　　　　　　本情報（見つからない場合は null）
    //
    //----------------------------------------------------------------------------------
    public static Book get(final SQLiteDatabase db, final int bookId) {
        Book book = null;

        // Returns null when no row has this id.
        String statement = String.format("SELECT * FROM book WHERE book_id = %d", bookId);
        Cursor cursor = db.rawQuery(statement, null);
        if (cursor.moveToFirst()) {
            book = Book.cursor2book(cursor);
        }
        cursor.close();

        return book;
    }

    public static int getLastUpdateStamp(final SQLiteDatabase db) {
        int stamp = 0;

        // Takes the largest updated_at, or 0 when the table is empty.
        Cursor cursor = db.rawQuery("SELECT updated_at FROM book ORDER BY updated_at DESC LIMIT 1", null);
        if (cursor.moveToFirst()) {
            stamp = cursor.getInt(0);
        }
        cursor.close();

        return stamp;
    }

    /**
     * For a renewed book, deletes every entry directly inside its cache directory, or creates the
     * directory if it does not exist yet.
     */
    private static void initializeCacheDirectory(final Context context, final int bookId) {
        File bookDirectory = context.getFileStreamPath(Book.getCacheDirectory(bookId));
        if (bookDirectory.exists()) {
            File[] files = bookDirectory.listFiles();
            for (int i = 0; i < files.length; i++) {
                files[i].delete();
            }
        } else {
            bookDirectory.mkdir();
        }
    }

    public static void createCacheDirectory(final Context context, final int bookId) {
        File cacheDirectory = context.getFileStreamPath(Book.getCacheDirectory(bookId));
        if (!cacheDirectory.exists()) {
            cacheDirectory.mkdir();
        }
    }

    public static String getCacheDirectory(final int bookId) {
        // Zero-padded to 8 digits, for example id 42 gives "book00000042".
        return String.format("book%08d", bookId);
    }

    public static String getThumbnailCacheFile() {
        return "thumbnail.jpg";
    }

    public static String getTextCacheFile() {
        return "text.html";
    }

    public static String getImageCacheFile(final String filename) {
        return filename;
    }

    public static String getPageCacheFile(final int sequence) {
        // Plain page file with no extension, for example sequence 3 gives "page00000003".
        // calculateCompletion counts these files.
        return String.format("page%08d", sequence);
    }

    public static String getPageCellCacheFile(final int sequence, final String format, final int scale, final int col, final int row) {
        // Sequence in 8 digits, scale in 3, column and row in 2 each, then the format. For
        // example, (5, "jpg", 100, 1, 2) gives "page000000051000102.jpg".
        return String.format("page%08d%03d%02d%02d.%s", sequence, scale, col, row, format);
    }

    public static String getPageThumbnailCacheFile(final Page page) {
        // Uses the same 8+7 digit shape as a cell name, with a fixed "0000001" suffix and the
        // page's own format.
        return String.format("page%08d0000001.%s", page.mSequence, page.mFormat);
    }

    public static String getPagePdfCacheFile(final int sequence) {
        // Same shape as a cell name, with the fixed suffix "1000000" and a .pdf extension.
        return String.format("page%08d1000000.pdf", sequence);
    }

    public static String getPagePdfThumbnailCacheFile(final int sequence) {
        // Same shape again, with the fixed suffix "0000000" and a .jpg extension.
        return String.format("page%08d0000000.jpg", sequence);
    }

    public static Bitmap loadPageCellImage(final File cacheFile) {
        Bitmap bitmap = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(cacheFile);
            // Sizes the buffer from available() and reads the whole file in a single read.
            byte[] buf = new byte[fis.available()];
            fis.read(buf);
            for (int j = 0; j < buf.length; j++) {
                // XORs each byte with a key that cycles through 16 values: byte 0 with 112, byte
                // 15 with 127, and byte 16 with 112 again.
                buf[j] ^= (j % 16) + 112;
            }

            // Returns null if the bytes cannot be decoded or if any earlier step threw.
            bitmap = BitmapFactory.decodeByteArray(buf, 0, buf.length);
        } catch (Exception e) {}

        // The stream is closed on both the success and the failure path.
        if (fis != null) {
            try {
                fis.close();
            } catch (IOException e) {}
        }

        return bitmap;
    }

    public String getPriceString(final Context context) {
        String price;
        // A positive price is formatted into the price_format string. Zero or a negative price
        // shows the price_free text.
        if (mPrice > 0) {
            Resources res = context.getResources();
            String format = res.getString(R.string.price_format);
            price = String.format(format, mPrice);
        } else {
            price = context.getResources().getString(R.string.price_free);
        }

        return price;
    }

    public String getReleasedOnString() {
        // released_on holds seconds. The cast to long before multiplying by 1000 keeps the
        // millisecond value from overflowing int. The date is printed in the device's default time
        // zone.
        Date date = new Date((long) mReleasedOn * 1000);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd", Locale.US);

        return formatter.format(date);
    }

    public void save(final SQLiteDatabase db) {
        //---------------------- ＜データを格納＞ ----------------------
        ContentValues values = new ContentValues();
        // Writes every field, replacing any row with the same book_id.
        values.put("book_id", mBookId);
        values.put("product_id", mProductId);
        values.put("style", mStyle);
        values.put("price", mPrice);
        values.put("title", mTitle);
        values.put("author", mAuthor);
        values.put("outline", mOutline);
        values.put("direction", mDirection);
        values.put("page_count", mPageCount);
        values.put("released_on", mReleasedOn);
        values.put("released_at", mReleasedAt);
        values.put("updated_at", mUpdatedAt);
        // The boolean fields are stored through ContentValues, and cursor2book reads any non-zero
        // value back as true.
        values.put("read", mRead);
        values.put("opened", mOpened);
        values.put("closed", mClosed);
        values.put("last_page", mLastPage);

        //---------------------- ＜REPLACE 実行＞ ----------------------
        db.replace("book", null, values);
    }

    public int calculateCompletion(final Context context) {
        String pageFile;
        int readPages = 0;
        File cacheDirectory = context.getFileStreamPath(Book.getCacheDirectory(mBookId));

        // Counts only the plain page files for sequences 1 through mPageCount.
        for (int i = 1; i <= mPageCount; i++) {
            pageFile = getPageCacheFile(i);
            File file = new File(cacheDirectory, pageFile);
            if (file.exists()) {
                ++readPages;
            }
        }

        // Integer percentage rounded down, for example 3 cached pages of 8 gives 300 / 8 = 37.
        return (readPages * 100) / mPageCount;
    }

    public float calculateCacheSize(final Context context) {
        int bytes = 0;
        File cacheDirectory = context.getFileStreamPath(Book.getCacheDirectory(mBookId));
        File[] files = cacheDirectory.listFiles();
        for (int i = 0; i < files.length; i++) {
            // Sums the sizes of the files directly inside the directory.
            bytes += files[i].length();
        }

        // Converts bytes to mebibytes, for example 3145728 bytes gives 3.0.
        return (float) bytes / (1024 * 1024);
    }

    public void emptyCache(final Context context) {
        File thumbnail;
        File cacheDirectory = context.getFileStreamPath(Book.getCacheDirectory(mBookId));
        // The book's thumbnail survives emptying, so lists can still show it.
        thumbnail = new File(cacheDirectory, Book.getThumbnailCacheFile());
        File[] files = cacheDirectory.listFiles();
        // A missing directory yields a null array, and the loop then does nothing.
        for (int i = 0; files != null && i < files.length; i++) {
            // Compares full paths, so only the thumbnail file in this book's directory is kept.
            if (files[i].getAbsolutePath().compareTo(thumbnail.getAbsolutePath()) != 0) {
                files[i].delete();
            }
        }
    }


    //-----------------------------------------------------------------------------------------
    //
    // ▼▼▼ 【プライベートメソッド】 ▼▼▼
    //
    //-----------------------------------------------------------------------------------------

    private static Book cursor2book(final Cursor cursor) {
        // Looks up each column by name, so the result does not depend on column order in SELECT *.
        Book book = new Book();
        book.mBookId = cursor.getInt(cursor.getColumnIndex("book_id"));
        book.mProductId = cursor.getString(cursor.getColumnIndex("product_id"));
        book.mStyle = cursor.getInt(cursor.getColumnIndex("style"));
        book.mPrice = cursor.getInt(cursor.getColumnIndex("price"));
        book.mTitle = cursor.getString(cursor.getColumnIndex("title"));
        book.mAuthor = cursor.getString(cursor.getColumnIndex("author"));
        book.mOutline = cursor.getString(cursor.getColumnIndex("outline"));
        book.mDirection = cursor.getInt(cursor.getColumnIndex("direction"));
        book.mPageCount = cursor.getInt(cursor.getColumnIndex("page_count"));
        book.mReleasedOn = cursor.getInt(cursor.getColumnIndex("released_on"));
        book.mReleasedAt = cursor.getInt(cursor.getColumnIndex("released_at"));
        book.mUpdatedAt = cursor.getInt(cursor.getColumnIndex("updated_at"));
        book.mRead = cursor.getInt(cursor.getColumnIndex("read")) != 0;
        book.mOpened = cursor.getInt(cursor.getColumnIndex("opened")) != 0;
        book.mClosed = cursor.getInt(cursor.getColumnIndex("closed")) != 0;
        book.mLastPage = cursor.getInt(cursor.getColumnIndex("last_page"));

        return book;
    }
}
