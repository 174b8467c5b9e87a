/*
 * Shows one book's details and thumbnail, and measures how much of it is cached on a background
 * AsyncCacheThread. That thread's messages reach the main thread through AsyncCacheHandler, which
 * updates the size text and the command button. Open and delete actions are wired only for books
 * that are neither closed nor priced. Opening returns the book id as the result code; deleting
 * empties the cache and starts a new measurement. Download notices received while the activity is
 * started reload the thumbnail.
 */
package jp.co.zenbelor.zippogirl;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import jp.co.zenbelor.zippogirl.data.Book;
import jp.co.zenbelor.zippogirl.misc.AsyncCacheThread;
import jp.co.zenbelor.zippogirl.misc.DownloadReceiver;
import jp.co.zenbelor.zippogirl.misc.OpenHelper;

/**
 * マイライブラリの本
 */
public class LibraryBookActivity extends Activity implements DownloadReceiver.OnEventListener {

    /**
     * 処理対象の本
     */
    private Book mBook;

    /**
     * 非同期キャッシュ計算のスレッド
     */
    private AsyncCacheThread mAsyncCacheThread;

    /**
     * ダウンロードレシーバ
     */
    private DownloadReceiver mDownloadReceiver;

    @Override
    public void onDownloadSuccess(Intent intent) {
        // Reloads the book thumbnail on every download notice, without checking which book or page
        // the notice is about.
        updateThumbnail();
    }

    @Override
    public void onDownloadFailuer(Intent intent) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library_book);
        // The result stays canceled unless the book is opened through the thumbnail or the button.
        setResult(Activity.RESULT_CANCELED);

        // 書籍IDの取得
        int bookId = getIntent().getIntExtra("book_id", 0);
        // 本のロード
        OpenHelper openHelper = new OpenHelper(this);
        // The book is read once; its closed flag and price then decide whether the open and delete
        // listeners are attached, and a closed or priced book gets none.
        mBook = Book.get(openHelper.getReadableDatabase(), bookId);
        openHelper.close();

        // ダウンロードレシーバ
        mDownloadReceiver = new DownloadReceiver(this);

        // サムネイル画像の描画
        updateThumbnail();

        // 本が閉じられたか有料の場合リスナーを設置しない
        if (mBook.mClosed || mBook.mPrice != 0) {
        } else {
            // サムネイルクリックで本のメイン画面へ
            findViewById(R.id.thumbnail_image).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The book id becomes the result code, telling the caller which book to open.
                    setResult(mBook.mBookId);
                    finish();
                }
            });
            // ボタンクリックで本のメイン画面へ
            findViewById(R.id.command_button).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    setResult(mBook.mBookId);
                    finish();
                }
            });
            findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // After the cache is emptied, a fresh measurement updates the size text and
                    // hides the button until the first progress message.
                    mBook.emptyCache(LibraryBookActivity.this);
                    calculateCache();
                }
            });
        }
        // キャッシュを計算
        calculateCache();

        // The text fields are filled after the cache measurement has already been started; the
        // measurement runs whether or not listeners were attached.
        TextView titleText = (TextView)findViewById(R.id.title_text);
        titleText.setText(mBook.mTitle);

        // 著者
        TextView authorText = (TextView)findViewById(R.id.author_text);
        authorText.setText(mBook.mAuthor);

        // 配信日
        TextView dateText = (TextView)findViewById(R.id.date_text);
        dateText.setText(mBook.getReleasedOnString());

        // 価格
        TextView priceText = (TextView) findViewById(R.id.price_text);
        priceText.setText(mBook.getPriceString(this));

        // あらすじ
        TextView desc = (TextView)findViewById(R.id.description_text);
        desc.setText(mBook.mOutline);
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter("jp.co.zenbelor.zippogirl.misc.DownloadService");
        registerReceiver(mDownloadReceiver, intentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(mDownloadReceiver);
    }

    private void calculateCache() {
        // A Handler made with no Looper argument binds to the calling thread, the main thread
        // here, so its messages and the view updates they trigger run there.
        Handler handler = new AsyncCacheHandler(this);
        ArrayList<Book> books = new ArrayList<Book>();
        books.add(mBook);
        // Each call starts a new thread and overwrites the field with it; the handler clears the
        // field when a thread reports an end.
        mAsyncCacheThread = new AsyncCacheThread(this, handler, books);
        mAsyncCacheThread.start();
        // The button stays hidden and the overlay shown until updateSize runs on the first
        // progress message.
        findViewById(R.id.command_button).setVisibility(View.INVISIBLE);
        findViewById(R.id.overlay_screen).setVisibility(View.VISIBLE);
    }

    /**
     * サムネイルの更新
     */
    private void updateThumbnail() {
        // The book-level thumbnail is decoded directly with BitmapFactory from the book's cache
        // directory.
        File dir = getFileStreamPath(Book.getCacheDirectory(mBook.mBookId));
        File inFile = new File(dir, Book.getThumbnailCacheFile());
        Bitmap bitmap = null;
        if (inFile.exists()) {
            try {
                FileInputStream is = new FileInputStream(inFile);
                bitmap = BitmapFactory.decodeStream(is);
                is.close();
            } catch (Exception e) {
                // 万が一画像ファイルの読み込みに失敗したら無視
            }
        }
        ((ImageView) findViewById(R.id.thumbnail_image)).setImageBitmap(bitmap);
        // On a missing or unreadable file the image is cleared and the progress box is left as it
        // was.
        if (bitmap != null) {
            findViewById(R.id.progress_box).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows cache progress, with cacheSize in bytes and completion in percent. A closed book's
     * button turns red; otherwise it turns gray at 100 percent and keeps its background below
     * that.
     */
    private void updateSize(int cacheSize, int completion) {
        View button = findViewById(R.id.command_button);
        if (mBook.mClosed) {
            button.setBackgroundResource(R.drawable.library_book_button_red);
        } else {
            if (completion == 100) {
                button.setBackgroundResource(R.drawable.library_book_button_gray);
            }
        }

        button.setVisibility(View.VISIBLE);
        TextView text = (TextView)findViewById(R.id.size_text);
        String format = getResources().getString(R.string.completion_format);
        // Bytes are shown as megabytes; for example, 5242880 / (1024 * 1024) = 5.0, printed with
        // the completion percent.
        text.setText(String.format(format, cacheSize / (1024f * 1024f), completion));
        findViewById(R.id.overlay_screen).setVisibility(View.INVISIBLE);
    }

    private void removeThread() {
        mAsyncCacheThread = null;
    }

    private static class AsyncCacheHandler extends Handler {

        /**
         * The handler holds the activity directly and calls its private methods when messages
         * arrive.
         */
        private LibraryBookActivity mLibraryBookActivity;

        public AsyncCacheHandler(LibraryBookActivity libraryBookActivity) {
            mLibraryBookActivity = libraryBookActivity;
        }

        @Override
        public void handleMessage(Message message) {
            // 52: 進捗, 51/99: 終了
            if (message.what == 52) {
                // arg1 and arg2 pass straight to updateSize as the cache size in bytes and the
                // completion percent.
                mLibraryBookActivity.updateSize(message.arg1, message.arg2);
            } else if (message.what == 51 ||
                    message.what == 99) {
                // End messages only drop the thread reference; the screen keeps the last progress
                // shown.
                mLibraryBookActivity.removeThread();
            }
        }
    }
}
