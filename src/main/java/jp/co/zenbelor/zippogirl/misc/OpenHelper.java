/*
 * Opens the app's SQLite database "xepub" at schema version 1. On first creation it creates the
 * category, book, page, link and bookmark tables in that order. When a higher version is opened,
 * each of those classes upgrades its own table from the old version to the new one.
 */
package jp.co.zenbelor.zippogirl.misc;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.co.zenbelor.zippogirl.data.Book;
import jp.co.zenbelor.zippogirl.data.Bookmark;
import jp.co.zenbelor.zippogirl.data.Category;
import jp.co.zenbelor.zippogirl.data.Link;
import jp.co.zenbelor.zippogirl.data.Page;

public class OpenHelper extends SQLiteOpenHelper {

	public OpenHelper(Context context) {
		super(context, "xepub", null, 1);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		Category.createTable(db);
		Book.createTable(db);
		Page.createTable(db);
		Link.createTable(db);
		Bookmark.createTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Category.updateTable(db, oldVersion, newVersion);
		Book.updateTable(db, oldVersion, newVersion);
		Page.updateTable(db, oldVersion, newVersion);
		Link.updateTable(db, oldVersion, newVersion);
		Bookmark.updateTable(db, oldVersion, newVersion);
	}
}
