/*
 * A ListView that can be dragged past its top and bottom edges by a limit taken from layout
 * attributes, and that forwards scroll and overscroll events to one registered listener. The limit
 * is read only by the constructors that receive attributes, and only on Honeycomb or later;
 * otherwise it stays 0. A limit of 0 makes overScrollBy keep the limit the framework passed in. On
 * Gingerbread or later, overScrollBy and onOverScrolled go through to the framework, and
 * onOverScrolled then notifies the listener. Below Gingerbread, overscroll is refused and the
 * listener never hears of it.
 */
package com.brarilia.common.ui.ux;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.brarilia.common.R;

/**
 * implements overscroll for versions that >= 2.3
 * 
 * 
 */
public class ElasticListView extends ListView implements IOverscrollable {

    /**
     * Single listener slot; each setOnScrollListener call replaces it, and null turns forwarding
     * off.
     */
    private IOnScrollListener mOnScrollListener;

    /**
     * Vertical overscroll limit in pixels; 0 means the framework's own value passed to
     * overScrollBy is used.
     */
    private int mMaxYOverscrollDistance = 0;

    public ElasticListView(Context context) {
        super(context);
    }

    public ElasticListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    public ElasticListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(attrs);
    }

    private void initAttributes(AttributeSet attrs) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Context context = getContext();
            // Uses the ElasticScrollView styleable, so both elastic views accept the same
            // maxOverscrollDistance attribute.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ElasticScrollView);
            mMaxYOverscrollDistance = a.getDimensionPixelSize(R.styleable.ElasticScrollView_maxOverscrollDistance, 0);
            // The TypedArray must be recycled once it has been read.
            a.recycle();
        }
    }

    @Override
    public int getMaxOverscrollDistance() {
        return mMaxYOverscrollDistance;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // ALWAYS lets the list overscroll even when its rows fit on screen, so the elastic
            // effect is available on short lists too.
            setOverScrollMode(ListView.OVER_SCROLL_ALWAYS);
        }
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
            int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            // A limit of 120px from the attributes replaces the framework's maxOverScrollY with
            // 120; with the attribute at 0, the incoming value is kept.
            maxOverScrollY = (mMaxYOverscrollDistance > 0) ? mMaxYOverscrollDistance : maxOverScrollY;
            return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX,
                    maxOverScrollY, isTouchEvent);
        } else {
            return false;
        }
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            // The super call runs before the listener is told, so the view's new scroll position
            // is already applied when the listener reacts.
            super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
            if (mOnScrollListener != null) {
                mOnScrollListener.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
            }
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnScrollListener != null) {
            // Passes this view as the source, so a listener shared by several views can tell them
            // apart.
            mOnScrollListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    @Override
    public void setOnScrollListener(IOnScrollListener listener) {
        mOnScrollListener = listener;
    }

    @Override
    public void scrollToViewId(int viewId) {

        final View targetView = findViewById(viewId);
        if (targetView != null) {
            // Posting defers the scroll until after pending layout, so getBottom reflects the
            // laid-out position; scrollY becomes the target's bottom edge, which puts the content
            // just below the target at the top.
            post(new Runnable() {

                @Override
                public void run() {
                    scrollTo(0, targetView.getBottom());
                }
            });
        }
    }

    @Override
    public boolean canScrollVertically(int direction) {
        // Reports that it can scroll in either direction, even at an end, which keeps overscroll
        // available to callers that check this first.
        return true;
    }
}
