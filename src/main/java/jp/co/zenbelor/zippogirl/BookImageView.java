/*
 * Shows one page of a book as a FrameLayout whose first child is the page image and whose later
 * children are one mark per link, added in the order of mLinks. The constructor reads the page's
 * links from the database once. update() then loads a bitmap from the book's cache directory,
 * either the thumbnail or the full page built from scale-100 cells, and uses the other as a
 * fallback. onLayout maps each link's fractional area onto the rectangle the image actually
 * covers. Taps that no mark takes go to onTapAction, and clicks on a mark go to onLinkAction with
 * that mark's link.
 */
package jp.co.zenbelor.zippogirl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;

import jp.co.zenbelor.zippogirl.data.Book;
import jp.co.zenbelor.zippogirl.data.Link;
import jp.co.zenbelor.zippogirl.data.Page;
import jp.co.zenbelor.zippogirl.misc.OpenHelper;

/**
 * One page of the reader. The page image is put together from the cells in the book's cache; the
 * page's links get marks over their areas while they are shown.
 */
public class BookImageView extends FrameLayout {

    /**
     * onTapAction is called for a single tap on the page that no mark consumed. onLinkAction is
     * called with the link whose mark was clicked.
     */
    public interface OnEventListener {
        public void onTapAction();
        public void onLinkAction(Link link);
    }

    private OnEventListener mOnEventListener;
    private Page mPage;
    private ImageView mImageView;
    /**
     * mLinks and mMarks are parallel lists, and onLayout pairs them by index, so both must keep
     * the same order and length.
     */
    private ArrayList<Link> mLinks;
    private ArrayList<ImageView> mMarks;
    private GestureDetector mGestureDetector;

    public BookImageView(final Context context, final OnEventListener onEventListener, final Page page) {
        super(context);
        mOnEventListener = onEventListener;
        mPage = page;

        mImageView = new ImageView(context);
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        OpenHelper openHelper = new OpenHelper(context);
        // Links are read only here, so later changes to the link table do not reach this view. The
        // helper is closed once collect has built the list.
        mLinks = Link.collect(openHelper.getReadableDatabase(), page.mPageId);
        openHelper.close();

        // One mark per link, laid over the link's area in onLayout and hidden until showLinks.
        mMarks = new ArrayList<ImageView>();
        for (final Link link : mLinks) {
            ImageView mark = new ImageView(context);
            mark.setImageResource(R.drawable.link_external);
            mark.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            mark.setVisibility(View.GONE);
            mark.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // link is the loop's own final variable, so each listener reports the link its
                    // mark was made for.
                    mOnEventListener.onLinkAction(link);
                }
            });
            addView(mark);
            mMarks.add(mark);
        }

        // Only taps are taken here; the pager keeps the swipes.
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            // Returning true on down keeps the detector receiving the rest of the gesture; with
            // false the view would get no ACTION_UP and onSingleTapUp would never fire.
            public boolean onDown(MotionEvent event) {
                return true;
            }

            // Marks are clickable children and consume their own touches, so only touches on the
            // bare page reach this detector.
            public boolean onSingleTapUp(MotionEvent event) {
                mOnEventListener.onTapAction();
                return true;
            }
        });
    }

    public Page getPage() {
        return mPage;
    }

    /**
     * Reloads the page from the cache. thumbnail true prefers the small thumbnail cell, false the
     * whole page; either falls back to the other when it is not cached.
     */
    public void update(final boolean thumbnail) {
        // The cache directory is resolved under the app's private files directory, keyed by the
        // page's book id.
        File dir = getContext().getFileStreamPath(Book.getCacheDirectory(mPage.mBookId));
        Bitmap bitmap = thumbnail ? loadThumbnail(dir) : loadCells(dir);
        // A null from the preferred loader means that form is not cached, so the other form is
        // tried.
        if (bitmap == null) {
            bitmap = thumbnail ? loadCells(dir) : loadThumbnail(dir);
        }
        // When neither form is cached, the image shown before stays in place.
        if (bitmap != null) {
            mImageView.setImageBitmap(bitmap);
            // A new bitmap can change where FIT_CENTER draws the page, so layout runs again to
            // move the marks.
            requestLayout();
        }
    }

    public void showLinks() {
        for (ImageView mark : mMarks) {
            mark.setVisibility(View.VISIBLE);
            mark.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.link_mark));
        }
    }

    public void hideLinks() {
        for (ImageView mark : mMarks) {
            mark.clearAnimation();
            mark.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }

    /**
     * Places each mark over its link's area, given in fractions of the page as it is drawn.
     */
    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Without a drawable the whole view stands for the page, so marks still get a place.
        RectF page = new RectF(0, 0, getWidth(), getHeight());
        Drawable drawable = mImageView.getDrawable();
        if (drawable != null) {
            page.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            // The image matrix maps the bitmap's intrinsic rectangle to the area FIT_CENTER draws
            // it in. For example, a 480x640 bitmap in a 480x800 view gives the page rectangle (0,
            // 80, 480, 720), because super.onLayout has already given the ImageView its size.
            mImageView.getImageMatrix().mapRect(page);
        }
        for (int i = 0; i < mMarks.size(); i++) {
            Link link = mLinks.get(i);
            // Using that rectangle, a link at x 0.5, y 0.25, width 0.25 and height 0.1 lands at
            // left 240, top 80+160=240, right 360 and bottom 304. The int casts truncate each
            // value.
            int l = (int) (page.left + link.mX * page.width());
            int t = (int) (page.top + link.mY * page.height());
            mMarks.get(i).layout(l, t, l + (int) (link.mWidth * page.width()), t + (int) (link.mHeight * page.height()));
        }
    }

    private Bitmap loadThumbnail(final File dir) {
        // update() treats a null result here as "no thumbnail cached".
        return Book.loadPageCellImage(new File(dir, Book.getPageThumbnailCacheFile(mPage)));
    }

    /**
     * The whole page, once its download has ended: the cells of scale 100 placed by column and row.
     */
    private Bitmap loadCells(final File dir) {
        // The page file is checked before any cell is read, so without it the cells are ignored
        // even if some of them exist.
        if (!new File(dir, Book.getPageCacheFile(mPage.mSequence)).exists()) {
            return null;
        }
        // The grid size is found by probing: columns along row 0 and rows along column 0. For
        // example, cells (0,0), (1,0), (0,1) and (1,1) give 2 columns and 2 rows. A hole inside
        // the grid is caught by the null check while loading.
        int columns = 0;
        while (new File(dir, cellName(columns, 0)).exists()) {
            columns++;
        }
        int rows = 0;
        while (new File(dir, cellName(0, rows)).exists()) {
            rows++;
        }
        // Both counts are zero when cell (0,0) is missing.
        if (columns == 0 || rows == 0) {
            return null;
        }

        Bitmap[][] cells = new Bitmap[columns][rows];
        int width = 0, height = 0;
        for (int col = 0; col < columns; col++) {
            for (int row = 0; row < rows; row++) {
                cells[col][row] = Book.loadPageCellImage(new File(dir, cellName(col, row)));
                if (cells[col][row] == null) {
                    return null;
                }
            }
            // All cells of a column are drawn at the same x, so each column's width is taken from
            // its row-0 cell, and each row's height from column 0.
            width += cells[col][0].getWidth();
        }
        for (int row = 0; row < rows; row++) {
            height += cells[0][row].getHeight();
        }
        // A single cell is returned as loaded, with no composite bitmap drawn.
        if (columns == 1 && rows == 1) {
            return cells[0][0];
        }

        // Cells are drawn column by column, top down, each at the running x and y offsets.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int x = 0;
        for (int col = 0; col < columns; col++) {
            int y = 0;
            for (int row = 0; row < rows; row++) {
                canvas.drawBitmap(cells[col][row], x, y, null);
                y += cells[col][row].getHeight();
            }
            x += cells[col][0].getWidth();
        }
        return bitmap;
    }

    /**
     * Cells are always looked up at scale 100 in the page's own format.
     */
    private String cellName(final int col, final int row) {
        return Book.getPageCellCacheFile(mPage.mSequence, mPage.mFormat, 100, col, row);
    }
}
