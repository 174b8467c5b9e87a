package jp.co.zenbelor.zippogirl;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * The reader's pager. Its children are the BookImageViews of the pages around the current one.
 */
public class BookPagerView extends ViewPager {

    public BookPagerView(final Context context) {
        super(context);
    }

    public BookPagerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The child showing the current item (page sequence = item + 1), or null while it is not
     * created.
     */
    public View getCurrentPageView() {
        int sequence = getCurrentItem() + 1;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof BookImageView && ((BookImageView) child).getPage().mSequence == sequence) {
                return child;
            }
        }
        return null;
    }
}
