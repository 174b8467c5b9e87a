/*
 * Refreshes the local book data on a background thread. It downloads a JSON body whose URL is
 * chosen from the newest update stamp in the database, then passes the body's "books" array to
 * Book.updateAll. Whatever the outcome, the handler then gets an empty message 51, and the caller
 * reads mResult (true only on full success) and mError.
 */
package jp.co.zenbelor.zippogirl.misc;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import jp.co.zenbelor.zippogirl.data.Book;
import jp.co.zenbelor.zippogirl.data.C;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncLibraryThread extends Thread {
    private Context 			mContext;
    private Handler 			mHandler;
    private OpenHelper 			mOpenHelper;
    
    /**
     * Polled between reads; a cancel aborts through the catch block and leaves mError null.
     */
    public volatile boolean		mCancelled;
    public boolean				mResult;
    public String				mError;
    
    public AsyncLibraryThread(Context context, Handler handler) {
        super();
        this.mContext = context;
        this.mHandler = handler;
        this.mOpenHelper = new OpenHelper(context);
        this.mCancelled = false;
        this.mResult = false;
        this.mError = null;
    }

    @Override
    public void run() {
    	SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		Downloader downloader = new Downloader();
    	try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int readBytes;
			String urlString = C.getLibraryUrl(Book.getLastUpdateStamp(db));
			downloader.open(urlString);
			while ((readBytes = downloader.read(buffer)) >= 0) {
				if (mCancelled) {
					throw new Exception();
				}

				if (readBytes > 0) {
					baos.write(buffer, 0, readBytes);
				}
			}
			downloader.close();
			baos.flush();
			
			// A server answer other than the success prefix ends here, and the catch keeps its
			// text because mError is already set.
			if (!downloader.isSucceeded()) {
				this.mError = downloader.getError();
				throw new Exception();
			}
			
			readLibrary(db, baos);
			mResult = true;
		} catch (Exception e) {
			if (!mCancelled && mError == null) {
				mError = e.getLocalizedMessage();
				if (mError == null) {
					mError = e.toString();
				}
			}
		} finally {
			// A cancelled or failed download is closed here too; one never opened has no stream.
			try { downloader.close(); } catch (Exception e) {}
			db.close();
		}

    	mHandler.sendEmptyMessage(51);
    }

	/**
	 * A body that is not a JSON object with a "books" array throws JSONException, and run turns
	 * that into mError.
	 */
	private void readLibrary(SQLiteDatabase db, ByteArrayOutputStream baos) throws IOException, JSONException {
		JSONObject body = new JSONObject(baos.toString());
		JSONArray books = body.getJSONArray("books");
		Book.updateAll(db, books, mContext);
	}
}
