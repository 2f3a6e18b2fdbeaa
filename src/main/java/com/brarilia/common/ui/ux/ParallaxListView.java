/*
 * A list whose single header scrolls slower than the rows, giving a parallax effect. When the
 * header is added, its translation is recorded as a baseline. On each scroll change, the list
 * derives a scroll offset from its first visible row and forwards that to the elastic base class.
 * It then shifts the header by half of how far its top has moved above the list, or by half the
 * overscroll.
 */
package com.brarilia.common.ui.ux;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public class ParallaxListView extends ElasticListView {

    /**
     * Half-speed factor for the header, the same value the dashboard uses.
     */
    private static final float PARALLAX_MULTIPLIER = 0.5f;
    
    private View mHeader;
    private float mHeaderViewInitialTranslationY = 0;

    public ParallaxListView(Context context) {
        super(context);
    }

    public ParallaxListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ParallaxListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void addHeaderView(View v) {
    	super.addHeaderView(v);
        // The super call has already added the header when this check throws, so a second header
        // is rejected only after it is in the list.
        if (getHeaderViewsCount() > 1) {
            throw new IllegalStateException("parallax list view has only one header");
        }
        mHeader = v;
        // Header translation at the time it was added; later shifts are added to this value.
        mHeaderViewInitialTranslationY = getTranslationY(mHeader);
    }

    @Override
    public void addHeaderView(View v, Object data, boolean isSelectable) {
        super.addHeaderView(v, data, isSelectable);
        if (getHeaderViewsCount() > 1) {
            throw new IllegalStateException("parallax list view has only one header");
        }
        mHeader = v;
        mHeaderViewInitialTranslationY = getTranslationY(mHeader);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        View firstChild = getChildAt(0);
        int scrollY = t;
        if (firstChild != null) {
            int headerViewTopOffset = firstChild.getTop();
            int imageViewTranslationYOffset = (int) getTranslationY(mHeader);
            int firstVisibleItemPosition = getFirstVisiblePosition();
            // Estimates the offset assuming every row is as tall as the first visible child. For
            // position 2, row height 300, child top -50 and header translation 40, this gives 50 +
            // 40 + 600 = 690.
            scrollY = -headerViewTopOffset + imageViewTranslationYOffset + (firstVisibleItemPosition * firstChild.getHeight());
        }
        // The derived offset replaces t, but oldt is passed on unchanged.
        super.onScrollChanged(l, scrollY, oldl, oldt);
        // Positive once the header's top has scrolled above the list. Header top -80 gives a shift
        // of +40 from the baseline; 0 or less restores the baseline.
        int vu = 0 - mHeader.getTop();
        if (vu > 0) {
            slowDownHeaderViewTranslation(vu);
        } else {
            slowDownHeaderViewTranslation(0);
        }

    }
    
    private float getTranslationY(View view) {
        if (view != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return view.getTranslationY();
        } else {
            return 0;
        }
    }

    private void setTranslationY(View view, float translationY) {
        if (view != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            view.setTranslationY(translationY);
        }
    }

    @Override
    public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        // During overscroll the header shifts by half the overscroll; scrollY -100 moves it to
        // baseline - 50.
        slowDownHeaderViewTranslation(scrollY);
    }

    private void slowDownHeaderViewTranslation(int t) {
        if (mHeader != null) {
            // Does nothing until a header has been added.
            setTranslationY(mHeader, mHeaderViewInitialTranslationY + t * PARALLAX_MULTIPLIER);
        }
    }
}
