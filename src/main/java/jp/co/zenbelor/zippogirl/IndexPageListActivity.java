/*
 * Lists the pages of one book, read once from the database in onCreate, through an adapter that
 * switches between listed pages and bookmarked pages from the options menu. Tapping a row sets the
 * activity result to that page's sequence and finishes; leaving any other way keeps
 * RESULT_CANCELED. While the activity is started, a DownloadReceiver built with this activity as
 * its listener delivers download notices. A notice for this book reloads the thumbnail of the
 * matching visible row. Row binding and download handling share updateThumbnail, which reads the
 * page's cached thumbnail file.
 */
package jp.co.zenbelor.zippogirl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import jp.co.zenbelor.zippogirl.data.Book;
import jp.co.zenbelor.zippogirl.data.Page;
import jp.co.zenbelor.zippogirl.misc.DownloadReceiver;
import jp.co.zenbelor.zippogirl.misc.OpenHelper;

/**
 * 作品内ページ一覧表示
 */
public class IndexPageListActivity extends Activity implements DownloadReceiver.OnEventListener {

    /**
     * 書籍ID
     */
    private int mBookId;

    /**
     * Created in onCreate but registered only between onStart and onStop, so download notices
     * reach this activity only while it is started.
     */
    private DownloadReceiver mDownloadReceiver;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_index, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        TextView title = (TextView)findViewById(R.id.title_text);
        ListView list = (ListView) findViewById(R.id.index_list);
        // This is the ItemAdapter set in onCreate; the menu changes which pages it exposes rather
        // than replacing it.
        ItemAdapter adapter = (ItemAdapter)list.getAdapter();
        // The index choice shows pages flagged as listed, and the bookmark choice shows pages with
        // a nonzero mark time; the title follows the choice. Any other item leaves the filter
        // unchanged but is still reported as handled.
        if (item.getItemId() == R.id.menu_item_index) {
            title.setText(R.string.index_title_index);
            adapter.setBookmarkFilter(false);
        } else if (item.getItemId() == R.id.menu_item_bookmark) {
            title.setText(R.string.index_title_bookmark);
            adapter.setBookmarkFilter(true);
        }
        list.invalidate();
        return true;
    }

    @Override
    public void onDownloadSuccess(Intent intent) {
        // Missing extras read as 0, so a notice without a book id matches only when this activity
        // was also started without one.
        int bookId = intent.getIntExtra("book_id", 0);
        if (bookId == mBookId) {
            int pageSequence = intent.getIntExtra("page_sequence", 0);
            ListView list = (ListView) findViewById(R.id.index_list);
            // Only rows currently attached to the list are scanned; rows scrolled off screen pick
            // up the new thumbnail when getView binds them again.
            int numViews = list.getChildCount();
            for (int i = 0; i < numViews; ++i) {
                View v = list.getChildAt(i);
                // Children that map to no adapter position come back as INVALID_POSITION and are
                // skipped.
                int position = list.getPositionForView(v);
                if (position != ListView.INVALID_POSITION) {
                    Page page = (Page)list.getItemAtPosition(position);
                    // Rows are matched by page sequence, not by position, because the bookmark
                    // filter changes which page sits at each position.
                    if (page != null && page.mSequence == pageSequence) {
                        updateThumbnail(page, v);
                        v.invalidate();
                    }
                }
            }
        }
    }

    /**
     * A failed download changes nothing, so the row keeps showing its progress box.
     */
    @Override
    public void onDownloadFailuer(Intent intent) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_index_page_list);
        // The result stays canceled unless a row is tapped, which replaces it with a page
        // sequence.
        setResult(Activity.RESULT_CANCELED);

        // ダウンロードレシーバ
        mDownloadReceiver = new DownloadReceiver(this);

        // 書籍IDの取得
        mBookId = getIntent().getIntExtra("book_id", 0);

        // ページ一覧のロード
        OpenHelper openHelper = new OpenHelper(this);
        ArrayList<Page> pages = Page.collect(openHelper.getReadableDatabase(), mBookId);
        // The helper is closed right after the read, because the page list is all this activity
        // takes from the database.
        openHelper.close();

        String title = getResources().getString(R.string.index_title_index);
        ((TextView)findViewById(R.id.title_text)).setText(title);

        // ページ一覧
        ListView list = (ListView)findViewById(R.id.index_list);
        // The constructor applies the unfiltered index view, so the list opens on listed pages.
        ItemAdapter adapter = new ItemAdapter(this, pages);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position,
                    long itemId) {
                Page page = (Page)adapter.getItemAtPosition(position);
                if (page != null) {
                    // The page sequence itself becomes the result code seen by the caller.
                    setResult(page.mSequence);
                    finish();
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Broadcasts with this action reach the receiver, which was built with this activity as
        // its listener.
        IntentFilter intentFilter = new IntentFilter("jp.co.zenbelor.zippogirl.misc.DownloadService");
        registerReceiver(mDownloadReceiver, intentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregistering here pairs with the registration in onStart, so each start registers the
        // receiver once.
        unregisterReceiver(mDownloadReceiver);
    }

    /**
     * Loads a page's cached thumbnail into a row view and toggles the row's progress box. The file
     * is the per-page name from Book inside the book's cache directory under the app's private
     * files.
     */
    private void updateThumbnail(Page page, View v) {
        File dir = getFileStreamPath(Book.getCacheDirectory(page.mBookId));
        File inFile = new File(dir, Book.getPageThumbnailCacheFile(page));
        Bitmap bitmap = null;
        if (inFile.exists()) {
            try {
                // The cell is stored XOR-encoded, as DownloadService writes it. A missing file or a
                // failed decode leaves the bitmap null, and the row then shows its progress box as
                // a placeholder.
                bitmap = Book.loadPageCellImage(inFile);
            } catch (Exception e) {
                // 読み込みに失敗した場合はサムネイルなしとする
            }
        }
        // Setting a null bitmap also clears any image left over from a recycled row.
        ImageView image = (ImageView) v.findViewById(R.id.thumbnail_image);
        image.setImageBitmap(bitmap);
        if (bitmap != null) {
            v.findViewById(R.id.progress_box).setVisibility(View.INVISIBLE);
        } else {
            v.findViewById(R.id.progress_box).setVisibility(View.VISIBLE);
        }
    }

    /**
     * ページ一覧アダプター
     */
    private class ItemAdapter extends BaseAdapter {

        /**
         * mPages holds every page of the book; mItems is the subset the list actually shows,
         * rebuilt by setBookmarkFilter.
         */
        private LayoutInflater mLayoutInflater;
        private ArrayList<Page> mItems;
        private ArrayList<Page> mPages;

        public ItemAdapter(Context context, ArrayList<Page> pages) {
            mLayoutInflater = LayoutInflater.from(context);
            mPages = pages;
            setBookmarkFilter(false);
        }

        /**
         * Rebuilds mItems from mPages in their original order and notifies the list. Example: page
         * 1 listed and unmarked, page 2 unlisted with a mark time: the index shows only page 1,
         * the bookmark view only page 2.
         */
        public void setBookmarkFilter(boolean filtered) {
            mItems = new ArrayList<Page>();
            for (Page p : mPages) {
                if (filtered) {
                    if (p.mMarkedAt != 0) {
                        mItems.add(p);
                    }
                } else {
                    if (p.mListed) {
                        mItems.add(p);
                    }
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions, including INVALID_POSITION, give null instead of throwing,
            // and the null checks in the callers rely on that.
            return (position >= 0 && position < mItems.size()) ? mItems.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so the same page gets a different id after the filter changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row views are recycled; a new one is inflated only when none is offered.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.view_index_book_list_item, null);
            }
            Page page = (Page)getItem(position);
            if (page != null) {
                // The thumbnail is refreshed on every bind so a recycled row does not keep the
                // previous page's image.
                updateThumbnail(page, convertView);
            }
            TextView title = (TextView) convertView.findViewById(R.id.page_title);
            title.setText(page.mTitle);
            TextView sequence = (TextView) convertView.findViewById(R.id.page_sequence);
            sequence.setText(String.valueOf(page.mSequence));
            return convertView;
        }
    }

}
