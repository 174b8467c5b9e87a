/*
 * Creates the category table, keyed on category_id, when the database is first built.
 */
package jp.co.zenbelor.zippogirl.data;

import android.database.sqlite.SQLiteDatabase;

/**
 * The category table. Only the database helper touches it.
 */
public class Category {
    public static void createTable(final SQLiteDatabase db) {
        String statement = "CREATE TABLE category ( category_id INTEGER, title TEXT, PRIMARY KEY (category_id));";
        db.execSQL(statement);
    }

    /**
     * Does nothing, so version upgrades leave this table unchanged.
     */
    public static void updateTable(final SQLiteDatabase db, final int oldVersion, final int newVersion) {}
}
