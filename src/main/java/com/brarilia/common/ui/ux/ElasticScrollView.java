/*
 * A ScrollView with the same bounded, listener-reporting overscroll as the elastic list, plus a
 * bounce-back on Lollipop or later. When onOverScrolled reports a position at or above the top, or
 * past the bottom scroll limit, it stores the nearest limit and schedules a delayed smooth scroll
 * back to it. onTouchEvent keeps a touch flag up to date, and the scheduled runnable checks that
 * flag when it runs, so no bounce starts while a finger is down. Each new overscroll event cancels
 * the pending bounce and schedules it again.
 */
package com.brarilia.common.ui.ux;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.brarilia.common.R;

/**
 * implements overscroll for versions that >= 2.3
 * 
 * 
 */
public class ElasticScrollView extends ScrollView implements IOverscrollable {

    /**
     * Milliseconds between the last overscroll event and the bounce-back attempt.
     */
    private static final int BOUNCE_BACK_HACK_DELAY = 50;

    private IOnScrollListener mOnScrollListener;

    private int mMaxYOverscrollDistance = 0;

    // LP specific variables
    private boolean mIsTouched = false;
    /**
     * Scroll Y the bounce-back runnable returns to; it is written just before each posting, with 0
     * for the top edge or the bottom scroll limit.
     */
    private int mBounceBackHackTargetPosition = 0;
    private Runnable mBounceBackHackRunnable = new Runnable() {

        @Override
        public void run() {
            // The flag is checked when the runnable runs, not when it is posted; if a finger is
            // down, the bounce is skipped and is not posted again here.
            if (!mIsTouched) {
                // Keeps the current horizontal scroll and animates only the vertical position.
                smoothScrollTo(getScrollX(), mBounceBackHackTargetPosition);
            }
        }
    };

    public ElasticScrollView(Context context) {
        super(context);
    }

    public ElasticScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    public ElasticScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(attrs);
    }

    private void initAttributes(AttributeSet attrs) {
        // Reads the limit only on Honeycomb or later; older versions keep 0 and fall back to the
        // framework's limit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Context context = getContext();
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ElasticScrollView);
            mMaxYOverscrollDistance = a.getDimensionPixelSize(R.styleable.ElasticScrollView_maxOverscrollDistance, 0);
            a.recycle();
        }
    }

    @Override
    public int getMaxOverscrollDistance() {
        return mMaxYOverscrollDistance;
    }

    @Override
    public void setOnScrollListener(IOnScrollListener listener) {
        this.mOnScrollListener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // ALWAYS allows overscroll even when the content is shorter than the view.
            setOverScrollMode(ScrollView.OVER_SCROLL_ALWAYS);
        }
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
            int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            // With the attribute at 80px, every overscroll is limited to 80px; with 0, the
            // framework's value stands.
            maxOverScrollY = (mMaxYOverscrollDistance > 0) ? mMaxYOverscrollDistance : maxOverScrollY;
            return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX,
                    maxOverScrollY, isTouchEvent);
        } else {
            return false;
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            // The super call applies the new position before the listener and the bounce-back
            // logic look at it.
            super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
            if (mOnScrollListener != null) {
                mOnScrollListener.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
            }
            // when scrolled past the top or bottom limit, post a delayed scroll back
            // that only runs if the view is not touched in the meantime
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Covers both overscroll above the top and resting exactly at 0; either way the
                // target is the top edge.
                if (scrollY <= 0) {
                    mBounceBackHackTargetPosition = 0;
                    // Removing before posting keeps at most one bounce pending and restarts its
                    // 50ms delay on every overscroll event, so the bounce starts only after the
                    // events stop.
                    removeCallbacks(mBounceBackHackRunnable);
                    postDelayed(mBounceBackHackRunnable, BOUNCE_BACK_HACK_DELAY);
                } else {
                    // Assumes the scroll view has a child; the limit is content height minus
                    // viewport height. For content 1500px tall in a 1000px view, the limit is 500,
                    // and scrollY 560 gives 500 - 560 < 0, so the target becomes 500.
                    final int scrollUpperLimit = getChildAt(0).getHeight() - getHeight();
                    if (scrollUpperLimit - scrollY < 0) {
                        mBounceBackHackTargetPosition = scrollUpperLimit;
                        removeCallbacks(mBounceBackHackRunnable);
                        postDelayed(mBounceBackHackRunnable, BOUNCE_BACK_HACK_DELAY);
                    }
                }
            }
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnScrollListener != null) {
            mOnScrollListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    // LP sepcific for bounce back hack
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only DOWN, UP and CANCEL change the flag; all other actions leave it as it is.
        int action = event.getAction();
        switch (action) {
            // ACTION_CANCEL ends the gesture like ACTION_UP, so mIsTouched is cleared either way.
            case MotionEvent.ACTION_DOWN:
                mIsTouched = true;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsTouched = false;
                break;
        }
        // Always hands the event to ScrollView so normal dragging and flinging keep working.
        return super.onTouchEvent(event);
    }

    @Override
    public void scrollToViewId(int viewId) {

        final View targetView = findViewById(viewId);
        if (targetView != null) {
            // Deferred until after pending layout so getBottom is current; the scroll then puts
            // the target's bottom edge at the top of the viewport.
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
        // Always claims it can scroll vertically, so the view is treated as scrollable even at its
        // edges.
        return true;
    }
}
