/*
 * A dashboard built on an elastic scroll view; content, header, top background, toolbar and
 * notification bar are each inflated from an optional stub. The header is translated downward by
 * half the scroll, so it appears to move up at half the content's speed. The bottom overscroll
 * background takes the content's solid background color, so the overscroll area blends with the
 * content. The threshold for that background includes any blank screen space left below short
 * content. initParallax records the header's starting translation and color before the base class
 * sizes the backgrounds.
 */
package com.brarilia.common.ui.ux;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import com.brarilia.common.R;

public class ParallaxScrollViewDashboard extends ParallaxDashboardView {

    private View mContentView;
    private View mHeaderView;
    /**
     * Header translation captured in initParallax; scroll shifts are added to it.
     */
    private float mHeaderViewInitialTranslationY = 0;

    private ScrollView mScrollView;

    // the scroll view can have only one child
    private View mScrollViewContent;

    public ParallaxScrollViewDashboard(Context context) {
        super(context);
    }

    public ParallaxScrollViewDashboard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initializeUI() {
        // The layout must contain an ElasticScrollView with this id.
        mOverscrollableView = (ElasticScrollView) findViewById(R.id.pxscrollview_elastic_scrollview);
        mOverscrollableView.setOnScrollListener(this);
        // The same object, also held as a ScrollView so resetScroll can call scrollTo on it.
        mScrollView = (ScrollView) mOverscrollableView;

        // scroll view can have one child so, let's grab it
        mScrollViewContent = mScrollView.getChildAt(0);

        mBottomOverscrollBackgroundView = findViewById(R.id.pxscrollview_bottom_overscsroll_bg_view);
    }

    @Override
    public void inflateInnerLayouts(int contentLayoutResource, int headerLayoutResource,
            int topOverscrollBackgroundLayoutResource, int toolbarLayoutResource, int notificationBarLayoutReosurce) {
        // A resource of -1 leaves the matching field null, and every later use checks for null.
        mContentView = inflateViewStub(R.id.pxscrollview_content_stub, contentLayoutResource);
        mHeaderView = inflateViewStub(R.id.pxscrollview_header_stub, headerLayoutResource);
        mTopOverscrollBackgroundView = inflateViewStub(R.id.pxscrollview_top_overscroll_bg_stub,
                topOverscrollBackgroundLayoutResource);
        mToolbarView = inflateViewStub(R.id.pxscrollview_toolbar_stub, toolbarLayoutResource);
        mNotificationBarView = inflateViewStub(R.id.pxscrollview_nofitication_bar_stub, notificationBarLayoutReosurce);
        // after layouts were created - create parallax view
        initParallax();
    }

    @Override
    public void onScrollChanged(View view, int l, int t, int oldl, int oldt) {
        // For t = 200 the header moves down 100px while the content moves up 200px, so on screen
        // it rises at half speed. This runs before the base handles the backgrounds and bars.
        setTranslationY(mHeaderView, mHeaderViewInitialTranslationY + t * PARALLAX_MULTIPLIER);

        super.onScrollChanged(view, l, t, oldl, oldt);
    }

    @Override
    public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        // NOTE: in overscrolled we use the bottom overscroll, so I think we should take into account also the space
        // that is left under the scroll view when it's not scrolled to the end
        this.mThreshold = scrollY;
        if (mScrollViewContent != null) {
            // A 1920px screen with 1500px of content adds 420. An overscroll of 30 then gives a
            // threshold of 450. With 2500px of content, -580 is added, and the same overscroll
            // gives -550, which keeps the background hidden.
            int remainingScreenHeight = mScreenHeight - mScrollViewContent.getHeight();
            this.mThreshold += remainingScreenHeight;
        }

        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    @Override
    protected void initParallax() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (mContentView != null) {
                // find seamless background needs
                setBackgroundColor(mBottomOverscrollBackgroundView, mContentView.getBackground());
            }

            // header translation
            if (mHeaderView != null) {
                // Recorded before the base call, which does not move the header.
                mHeaderViewInitialTranslationY = getTranslationY(mHeaderView);
            }
        }

        // The base sizes the bottom background and offsets the top background after the color and
        // header baseline are set.
        super.initParallax();
    }

    protected void setBackgroundColor(View view, Drawable background) {
        // A missing view or missing background leaves the view's current background untouched.
        if (view == null || background == null) {
            return;
        }

        // Stays 0, fully transparent, for any background that is not a ColorDrawable.
        int color = 0;
        if (background instanceof ColorDrawable) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // ColorDrawable.getColor exists from Honeycomb on.
                color = ((ColorDrawable)background).getColor();
            } else {
                // draw an empty view onto a 1x1 bitmap and read its pixel
                Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);
                Canvas canvas = new Canvas(bitmap);
                new View(getContext()).draw(canvas);
                color = bitmap.getPixel(0, 0);
                // Frees the temporary bitmap's pixels right after the single read.
                bitmap.recycle();
            }
        }

        view.setBackgroundColor(color);
    }

    @Override
    public void resetScroll() {
        // Scrolls the wrapped scroll view back to its top-left origin; overscroll callbacks and
        // any bounce-back are not involved.
        mScrollView.scrollTo(0, 0);
    }
}
