/*
 * Walks a list of books on a background thread and reports to the given handler how many bytes
 * each book's cache directory holds and what percentage of its pages are cached. Each book yields
 * a message with what 52, arg1 the byte count, arg2 the percentage and obj the book. After the
 * last book, a message with what 51 carries the grand byte total. Setting mCancelled from another
 * thread stops the walk before the next book and sends 99 in place of 51.
 */
package jp.co.zenbelor.zippogirl.misc;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.util.ArrayList;

import jp.co.zenbelor.zippogirl.data.Book;

public class AsyncCacheThread extends Thread {

    private Context 			mContext;
    private Handler 			mHandler;
    private ArrayList<Book> 	mBooks;

    /**
     * Checked once per book, so a book already being measured is finished before a cancel is seen.
     */
    public volatile boolean		mCancelled;

    public AsyncCacheThread(Context context, Handler handler, ArrayList<Book> books) {
        super();
        this.mContext = context;
        this.mHandler = handler;
        this.mBooks = books;
        this.mCancelled = false;
    }

    @Override
    public void run() {
        int total = 0;

        for (Book book : mBooks) {
            if (mCancelled) {
                mHandler.sendEmptyMessage(99);	// notify cancel
                return;
            }

            Message msg = new Message();
            msg.what = 52;

            msg.arg1 = calculateCacheSize(book);
            msg.arg2 = calculateCompletion(book);
            msg.obj = book;
            mHandler.sendMessage(msg);

            total += msg.arg1;
        }

        Message msg = new Message();
        msg.what = 51;
        msg.arg1 = total;
        mHandler.sendMessage(msg);
    }

    /**
     * Counts the page cache files for sequences 1 through mPageCount and returns their share as a
     * whole percent, rounded down: 3 of 4 present gives 300 / 4 = 75, and a book with no pages
     * gives 0.
     */
    private int calculateCompletion(Book book) {
        if (book.mPageCount > 0) {
            int n = 0;

            File dir = mContext.getFileStreamPath(Book.getCacheDirectory(book.mBookId));
            for (int seq = 1; seq <= book.mPageCount; seq += 1) {
                File file = new File(dir, Book.getPageCacheFile(seq));
                if (file.exists()) {
                    n += 1;
                }
            }

            return n * 100 / book.mPageCount;
        } else {
            return 0;
        }
    }

    /**
     * Sums every file in the book's cache directory, not only page files; a missing directory
     * lists as null and gives 0.
     */
    public int calculateCacheSize(Book book) {
        int total = 0;

        File dir = mContext.getFileStreamPath(Book.getCacheDirectory(book.mBookId));
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i += 1) {
            total += files[i].length();
        }

        return total;
    }
}
