/*
 * Shows the pages of one book as a grid of thumbnails, read once from the database in onCreate,
 * with column width derived from the stored window size and the thumbnail dimensions. The options
 * menu switches the adapter between all pages and bookmarked pages. Tapping a cell sets the
 * activity result to a page sequence and finishes. While the activity is started, download notices
 * for this book reload the thumbnail in the matching visible cell, using the same updateThumbnail
 * that getView uses.
 */
package jp.co.zenbelor.zippogirl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import jp.co.zenbelor.zippogirl.data.Book;
import jp.co.zenbelor.zippogirl.data.Page;
import jp.co.zenbelor.zippogirl.data.Preferences;
import jp.co.zenbelor.zippogirl.misc.DownloadReceiver;
import jp.co.zenbelor.zippogirl.misc.OpenHelper;

/**
 * 作品内ページ一覧表示
 */
public class IndexPhotoGridActivity extends Activity implements DownloadReceiver.OnEventListener {

    /**
     * 書籍ID
     */
    private int mBookId;

    /**
     * Created in onCreate and registered only between onStart and onStop, so download notices
     * arrive only while the activity is started.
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
        GridView grid = (GridView) findViewById(R.id.index_grid);
        // This is the ImageAdapter set in onCreate; the menu changes its filter instead of
        // replacing it.
        ImageAdapter adapter = (ImageAdapter)grid.getAdapter();
        if (item.getItemId() == R.id.menu_item_index) {
            title.setText(R.string.index_title_index);
            // Unlike the page list, the index view here shows every page and ignores the listed
            // flag.
            adapter.setBookmarkFilter(false);
        } else if (item.getItemId() == R.id.menu_item_bookmark) {
            title.setText(R.string.index_title_bookmark);
            adapter.setBookmarkFilter(true);
        }
        grid.invalidate();
        return true;
    }

    @Override
    public void onDownloadSuccess(Intent intent) {
        int bookId = intent.getIntExtra("book_id", 0);
        if (bookId == mBookId) {
            // Cells are matched by page sequence rather than position, because the bookmark filter
            // changes which page sits at each position.
            int pageSequence = intent.getIntExtra("page_sequence", 0);
            GridView grid = (GridView) findViewById(R.id.index_grid);
            ImageAdapter adapter = (ImageAdapter)grid.getAdapter();
            // Only cells currently attached to the grid are scanned; others get the new image when
            // getView binds them again.
            int numViews = grid.getChildCount();
            for (int i = 0; i < numViews; ++i) {
                View v = grid.getChildAt(i);
                int position = grid.getPositionForView(v);
                // No INVALID_POSITION check is needed, because getItem returns null for any
                // out-of-range position, including -1.
                Page page = (Page)adapter.getItem(position);
                if (page != null && page.mSequence == pageSequence) {
                    // Cells built by getView are FrameLayouts holding an ImageView; the first
                    // ImageView child is the one reloaded.
                    if (v instanceof FrameLayout) {
                        int childCount = ((FrameLayout)v).getChildCount();
                        for (int j = 0; j < childCount; ++j) {
                            View iv = ((FrameLayout)v).getChildAt(j);
                            if (iv instanceof ImageView) {
                                updateThumbnail(page, (ImageView)iv);
                                iv.invalidate();
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A failed download leaves the cell as it is.
     */
    @Override
    public void onDownloadFailuer(Intent intent) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_index_photo_grid);
        // The result stays canceled unless a cell is tapped.
        setResult(Activity.RESULT_CANCELED);

        // ダウンロードレシーバ
        mDownloadReceiver = new DownloadReceiver(this);

        // 書籍IDの取得
        mBookId = getIntent().getIntExtra("book_id", 0);

        // ページ一覧のロード
        OpenHelper openHelper = new OpenHelper(this);
        ArrayList<Page> pages = Page.collect(openHelper.getReadableDatabase(), mBookId);
        // The helper is closed right after the read, because the page list is all this activity
        // needs from the database.
        openHelper.close();

        String title = getResources().getString(R.string.index_title_index);
        ((TextView)findViewById(R.id.title_text)).setText(title);

        Point viewSize = Preferences.getInstance().mWindowSize;
        int thumbnailSize = getResources().getDimensionPixelSize(R.dimen.index_photo_thumbnail_size);
        int thumbnailMargin = getResources().getDimensionPixelSize(R.dimen.index_photo_thumbnail_margin);
        // Spreads the window width evenly over as many columns as fit a thumbnail plus a margin on
        // both sides. Example: width 1080, size 200, margin 10 gives 1080 / 220 = 4 columns, then
        // 1080 / 4 = 270 pixels per column, with integer division at both steps.
        int columnWidth = viewSize.x / (viewSize.x / (thumbnailSize + thumbnailMargin * 2));

        // ページ一覧
        GridView grid = (GridView)findViewById(R.id.index_grid);
        // The adapter takes the thumbnail size so that every cell's image is a fixed square of
        // that side.
        ImageAdapter adapter = new ImageAdapter(this, thumbnailSize, pages);
        grid.setAdapter(adapter);
        grid.setColumnWidth(columnWidth);
        grid.setVerticalSpacing(getResources().getDimensionPixelSize(R.dimen.index_photo_thumbnail_spacing));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> av, View v, int position, long id) {
                Page page = (Page)av.getItemAtPosition(position);
                // If the tapped position has no page, the one-based position is used as the result
                // code instead.
                setResult(page != null ? page.mSequence : position + 1);
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter("jp.co.zenbelor.zippogirl.misc.DownloadService");
        // Pairs with unregisterReceiver in onStop, so the receiver is registered once per start.
        registerReceiver(mDownloadReceiver, intentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(mDownloadReceiver);
    }

    /**
     * There is no existence check, exception handling or progress box here; whatever
     * loadPageCellImage returns replaces the image, and a null clears it.
     */
    private void updateThumbnail(Page page, ImageView image) {
        File dir = getFileStreamPath(Book.getCacheDirectory(page.mBookId));
        File inFile = new File(dir, Book.getPageThumbnailCacheFile(page));
        Bitmap bitmap = Book.loadPageCellImage(inFile);
        image.setImageBitmap(bitmap);
    }

    private class ImageAdapter extends BaseAdapter {

        private Context mContext;
        /**
         * mItems is the subset of mPages the grid shows, rebuilt by setBookmarkFilter; mImageSize
         * is the image side in pixels.
         */
        private ArrayList<Page> mItems;
        private ArrayList<Page> mPages;
        private int mImageSize;

        public ImageAdapter(Context context, int imageSize, ArrayList<Page> pages) {
            mContext = context;
            mImageSize = imageSize;
            mPages = pages;
            setBookmarkFilter(false);
        }

        /**
         * Filtered keeps only pages with a nonzero mark time; unfiltered copies every page in
         * order. Example: with three pages and only the second bookmarked, the grid shows 3 cells
         * or 1 cell.
         */
        public void setBookmarkFilter(boolean filtered) {
            mItems = new ArrayList<Page>();
            for (Page p : mPages) {
                if (filtered) {
                    if (p.mMarkedAt == 0) {
                        continue;
                    }
                }
                mItems.add(p);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions give null rather than throwing, which the null checks in the
            // callers rely on.
            return (position >= 0 && position < mItems.size()) ? mItems.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change when the filter changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView image = null;
            if (convertView != null) {
                // A recycled cell is searched for its ImageView; the cast assumes every
                // convertView came from this method.
                int numViews = ((FrameLayout)convertView).getChildCount();
                for (int i = 0; i < numViews; ++i) {
                    View v = ((FrameLayout)convertView).getChildAt(i);
                    if (v instanceof ImageView) {
                        image = (ImageView)v;
                        break;
                    }
                }
            } else {
                // A new cell is a FrameLayout holding one ImageView sized mImageSize square,
                // centered, with FIT_CENTER so the whole page image fits.
                FrameLayout frame = new FrameLayout(mContext);
                image = new ImageView(mContext);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                frame.addView(image);
                convertView = frame;
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mImageSize, mImageSize);
                params.gravity = Gravity.CENTER;
                image.setLayoutParams(params);
            }
            Page page = (Page)getItem(position);
            // When no ImageView is found or the position has no page, the cell is returned
            // unchanged and keeps whatever image it last showed.
            if (image != null && page != null) {
                updateThumbnail(page, image);
            }
            return convertView;
        }
    }
}
