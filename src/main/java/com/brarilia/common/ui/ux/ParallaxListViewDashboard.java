/*
 * A dashboard built on an elastic list, where the header layout becomes the list's only header and
 * the top background, toolbar and notification bar come from stubs. Content layouts are not
 * supported, and initParallax runs only after every piece is inflated.
 */
package com.brarilia.common.ui.ux;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.brarilia.common.R;

public class ParallaxListViewDashboard extends ParallaxDashboardView {

    public ParallaxListViewDashboard(Context context) {
        super(context);
    }

    public ParallaxListViewDashboard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initializeUI() {
        // The layout must contain an ElasticListView with this id; it also becomes the scroll
        // listener's source.
        mOverscrollableView = (ElasticListView) findViewById(R.id.pxlistview_elastic_listview);
        mOverscrollableView.setOnScrollListener(this);

        mBottomOverscrollBackgroundView = findViewById(R.id.pxlistview_bottom_overscroll_bg_view);
    }

    @Override
    public void inflateInnerLayouts(int contentLayoutResource, int headerLayoutResource,
            int topOverscrollBackgroundLayoutResource, int toolbarLayoutResource, int notificationBarLayoutResource) {
        if (contentLayoutResource != -1) {
            // Only -1 is accepted for the content layout; any real resource throws.
            throw new RuntimeException("Content layout is not applicable for parallax list view dashboard");
        }

        // The header layout is inflated without a -1 check, so a real header resource is required.
        View header = inflate(getContext(), headerLayoutResource, null);
        ((ElasticListView) mOverscrollableView).addHeaderView(header);
        mTopOverscrollBackgroundView = inflateViewStub(R.id.pxlistview_top_overscroll_bg_stub, topOverscrollBackgroundLayoutResource);
        mToolbarView = inflateViewStub(R.id.pxlistview_toolbar_stub, toolbarLayoutResource);
        mNotificationBarView = inflateViewStub(R.id.pxlistview_nofitication_bar_stub, notificationBarLayoutResource);

        // after layouts were created - creater parallax view
        initParallax();
    }

    @Override
    public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        // Sets the threshold to the raw overscroll before the base class decides, so the bottom
        // background shows only while the list is pulled past its bottom.
        this.mThreshold = scrollY;
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    /**
     * Left empty; the list's scroll position is not reset here.
     */
    @Override
    public void resetScroll() {
    }
}
