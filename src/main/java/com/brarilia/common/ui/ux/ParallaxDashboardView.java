/*
 * A RelativeLayout base for dashboards built around an elastic scrolling view; it listens to that
 * view to create parallax and hiding effects. As the content scrolls, a top background moves up at
 * half the scroll speed. A toolbar and a notification bar are hidden once the scroll passes their
 * height, and a bottom background is shown during bottom overscroll. onFinishInflate calls the
 * subclass's initializeUI, which must set the scrolling view and the bottom background. Subclasses
 * then fill optional pieces through inflateViewStub and call initParallax, which sizes and offsets
 * the backgrounds from the maximum overscroll distance. Views hidden here are marked in their tag,
 * so only views this class hid are shown again.
 */
package com.brarilia.common.ui.ux;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewStub;
import android.widget.RelativeLayout;

public abstract class ParallaxDashboardView extends RelativeLayout implements IOnScrollListener {

    /**
     * The bottom background is made 1.1 times the overscroll distance tall, so it slightly more
     * than covers the gap.
     */
    protected static final float ADJUSTMENT = 1.1f;
    /**
     * Backgrounds move at half the scroll distance.
     */
    protected static final float PARALLAX_MULTIPLIER = 0.5f;

    // non sticky views
    protected View mNotificationBarView;
    protected View mToolbarView;
    protected View mTopOverscrollBackgroundView;
    protected View mBottomOverscrollBackgroundView;

    /**
     * Must be set in initializeUI; initParallax, getMaxOverscrollDistance and scrollToViewId
     * dereference it.
     */
    protected IOverscrollable mOverscrollableView;

    /**
     * Written by subclasses in onOverScrolled; the bottom background is shown only while it is
     * positive.
     */
    protected int mThreshold;
    /**
     * Filled after initializeUI returns, so it is still 0 during initializeUI.
     */
    protected int mScreenHeight;

    /**
     * Top background translation after initParallax's offset; scroll offsets are applied relative
     * to it.
     */
    protected float mBackgroundViewInitialTranslationY = 0;
    
    /**
     * Both default to false, so both bars hide on scroll until a setter makes them sticky.
     */
    private boolean mStickyToolbar;
    private boolean mStickyNotificationBar;

    public ParallaxDashboardView(Context context) {
        super(context);
    }

    public ParallaxDashboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs before the screen height is read, so subclasses must not rely on mScreenHeight
        // there.
        initializeUI();

        // get the screen height
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        this.mScreenHeight = displayMetrics.heightPixels;
    }

    protected abstract void initializeUI();

    @Override
    public void onScrollChanged(View view, int l, int t, int oldl, int oldt) {
        // With a starting translation of -60 and t = 200, the translation becomes -60 - 100 =
        // -160. The setter does nothing for a null view.
        setTranslationY(mTopOverscrollBackgroundView, mBackgroundViewInitialTranslationY - t * PARALLAX_MULTIPLIER);

        if (!mStickyNotificationBar) {
            // hide notification bar if needed
            updateNonStickyViewVisibility(mNotificationBarView, t, true);
        }

        if (!mStickyToolbar) {
            // hide toolbar if need
            updateNonStickyViewVisibility(mToolbarView, t, false);
        }
    }

    @Override
    public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        // Top overscroll (negative scrollY) and a non-positive threshold both hide the background;
        // mBottomOverscrollBackgroundView must not be null here.
        boolean visible = mThreshold > 0 && scrollY > 0;
        mBottomOverscrollBackgroundView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    protected View inflateViewStub(int viewStubId, int layoutToStub) {
        View result = null;
        // -1 means the piece is not wanted; the result is also null when no stub with that id is
        // found.
        if (layoutToStub != -1) {
            ViewStub viewStub = (ViewStub) findViewById(viewStubId);
            if (viewStub != null) {
                viewStub.setLayoutResource(layoutToStub);
                result = viewStub.inflate();
            }
        }
        return result;
    }

    protected void initParallax() {
        // apply bottom overscroll background height and top overscroll background offset
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            int bottomOverscrollHeight = mOverscrollableView.getMaxOverscrollDistance();

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mBottomOverscrollBackgroundView
                    .getLayoutParams();
            // An overscroll distance of 100px gives a bottom background 110px tall.
            params.height = (int) (ADJUSTMENT * bottomOverscrollHeight);
            mBottomOverscrollBackgroundView.setLayoutParams(params);

            if (mTopOverscrollBackgroundView != null) {
                mBackgroundViewInitialTranslationY = getTranslationY(mTopOverscrollBackgroundView);
                // With a distance of 120 and a layout translation of 0, the top background starts
                // 60px higher, so pulling down reveals it at half speed.
                mBackgroundViewInitialTranslationY -= mOverscrollableView.getMaxOverscrollDistance() * PARALLAX_MULTIPLIER;
                setTranslationY(mTopOverscrollBackgroundView, mBackgroundViewInitialTranslationY);
            }
        }
    }

    /**
     * Does nothing for a null view or before Honeycomb.
     */
    protected void setTranslationY(View view, float translationY) {
        if (view != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            view.setTranslationY(translationY);
        }
    }

    protected float getTranslationY(View view) {
        // Reports 0 for a null view or before Honeycomb, so callers get a neutral baseline.
        if (view != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return view.getTranslationY();
        } else {
            return 0;
        }
    }

    protected void updateNonStickyViewVisibility(View view, int t, boolean gone) {
        if (view == null) {
            return;
        }
        // The view hides only after scrolling past its full height: a 56px toolbar stays at t = 56
        // and hides at t = 57.
        boolean isScrolledDown = t > view.getHeight();

        if (isScrolledDown) {
            setViewVisibilityFromHere(view, gone ? View.GONE : View.INVISIBLE);
        } else if (isViewSetHiddenFromHere(view)) {
            // do this only if view was hidden by us (this code part)
            setViewVisibilityFromHere(view, View.VISIBLE);
        }
    }

    private void setViewVisibilityFromHere(View view, int visibilityConstant) {
        // The tag is written only when visibility actually changes. A view already hidden by other
        // code is therefore not tagged, and this class will not show it again.
        if (view.getVisibility() != visibilityConstant) {
            view.setVisibility(visibilityConstant);
            view.setTag(visibilityConstant);
        }
    }

    private boolean isViewSetHiddenFromHere(View view) {
        // The tag is cast to Integer, so views passed here must not carry a tag of another type.
        Integer visibilityHint = (Integer) view.getTag();
        // After the view is shown again its tag reads VISIBLE, so later scrolls near the top stop
        // calling setVisibility.
        return visibilityHint != null && (visibilityHint == View.INVISIBLE || visibilityHint == View.GONE);
    }

    /**
     * A sticky bar is never hidden by scrolling; it is only consulted in onScrollChanged.
     */
    public void setToolbarStickiness(boolean isSticky) {
        this.mStickyToolbar = isSticky;
    }

    public void setNotificationBarStickiness(boolean isSticky) {
        mStickyNotificationBar = isSticky;
    }

    public abstract void inflateInnerLayouts(int contentLayoutResource, int headerLayoutResource,
            int topOverscrollBackgroundLayoutResource, int toolbarLayoutResource, int notificationBarLayoutResource);

    public float getParallaxMultiplier() {
        return PARALLAX_MULTIPLIER;
    }

    public int getMaxOverscrollDistance() {
        return mOverscrollableView.getMaxOverscrollDistance();
    }

    public void scrollToViewId(int viewId) {
        mOverscrollableView.scrollToViewId(viewId);
    }

    /**
     * Subclasses return their content to the starting scroll position.
     */
    public abstract void resetScroll();
}
