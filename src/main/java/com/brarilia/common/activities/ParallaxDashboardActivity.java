package com.brarilia.common.activities;

import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.brarilia.common.ui.ux.ParallaxDashboardView;

/**
 * Activity whose screen is a parallax dashboard. Subclasses set the content, header and
 * background layouts first, then call setContentView with the dashboard layout; the inner layouts
 * are inflated at once, so their views can be looked up right after.
 */
public class ParallaxDashboardActivity extends AppCompatActivity {
    private static final int NO_LAYOUT = -1;

    private int mContentLayout = NO_LAYOUT;
    private int mHeaderLayout = NO_LAYOUT;
    private int mBackgroundLayout = NO_LAYOUT;

    public void setParallaxContentLayout(int layoutResId) {
        mContentLayout = layoutResId;
    }

    public void setParallaxHeaderLayout(int layoutResId) {
        mHeaderLayout = layoutResId;
    }

    public void setParallaxBackgroundLayout(int layoutResId) {
        mBackgroundLayout = layoutResId;
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        ParallaxDashboardView dashboard = findDashboard();
        if (dashboard != null) {
            dashboard.inflateInnerLayouts(mContentLayout, mHeaderLayout, mBackgroundLayout, NO_LAYOUT, NO_LAYOUT);
        }
    }

    private ParallaxDashboardView findDashboard() {
        View root = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        return root instanceof ParallaxDashboardView ? (ParallaxDashboardView) root : null;
    }
}
