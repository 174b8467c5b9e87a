package jp.co.zenbelor.zippogirl.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;

/**
 * Settings shared by the screens. The chosen book is kept across starts; the window size is set
 * by the splash screen.
 */
public class Preferences {
    private static Preferences sInstance;

    /** 選択中の本 ID（0 は未選択） */
    public int mBookId;

    /** 画面サイズ */
    public Point mWindowSize;

    public static synchronized Preferences getInstance() {
        if (sInstance == null) {
            sInstance = new Preferences();
        }
        return sInstance;
    }

    public void load(final Context context) {
        SharedPreferences preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        mBookId = preferences.getInt("book_id", 0);
    }

    public void save(final Context context) {
        SharedPreferences preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        preferences.edit().putInt("book_id", mBookId).commit();
    }
}
