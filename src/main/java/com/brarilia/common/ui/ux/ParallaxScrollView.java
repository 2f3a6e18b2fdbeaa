/*
 * A scroll view that, while measuring, makes the first child of its container at least half the
 * screen tall. It then remeasures the second child and the container with exact heights. It
 * requires its only child to be a ViewGroup with exactly two ViewGroup children, and its context
 * to be an Activity, whose window supplies the display size.
 */
package com.brarilia.common.ui.ux;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

public class ParallaxScrollView extends ElasticScrollView {

    /**
     * Reused on every measure pass and refilled from the display each time.
     */
    DisplayMetrics mDisplayMatrics = new DisplayMetrics();

    public ParallaxScrollView(Context context) {
        super(context);
    }

    public ParallaxScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ParallaxScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The super call measures the children first, so their measured heights can be compared
        // below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(mDisplayMatrics);
        // A 1920px display gives 960px of blank space.
        int blankSpaceHeight = mDisplayMatrics.heightPixels / 2;

        // the container must have two child views one above the other one
        // for ex. LinearLayout
        int linearLayoutChildCount = 2;

        final ViewGroup linearLayout = (ViewGroup) getChildAt(0);
        int linearLayoutChildCountValue = linearLayout.getChildCount();
        // Any other number of container children throws during measurement.
        if (linearLayoutChildCountValue != linearLayoutChildCount) {
            throw new IllegalStateException("ParrallaxScrollView takes exactly " + linearLayoutChildCount
                    + " child views in the container.");
        }

        ViewGroup firstChild = (ViewGroup) linearLayout.getChildAt(0);
        int firstChildMeasuredHeight = firstChild.getMeasuredHeight();
        // With blank space 960 and a first child measured at 600, the first child is forced to
        // 960. If the first child is already at least 960, the measurements from super stand.
        if (firstChildMeasuredHeight < blankSpaceHeight) {
            measureChildHeight(firstChild, blankSpaceHeight, widthMeasureSpec);

            ViewGroup secondChild = (ViewGroup) linearLayout.getChildAt(1);
            int secondChildMeasuredHeight = secondChild.getMeasuredHeight();
            // The added term is always zero, so the second child keeps its measured height; a
            // 400px child stays at 400.
            int heightToMeasure = secondChildMeasuredHeight + (blankSpaceHeight - blankSpaceHeight);

            measureChildHeight(secondChild, heightToMeasure, widthMeasureSpec);
            int totalHeightToMeasure = blankSpaceHeight + heightToMeasure;
            // The container is set to exactly the blank space plus the second child: 960 + 400 =
            // 1360.
            measureChildHeight(linearLayout, totalHeightToMeasure, widthMeasureSpec);
        }
    }

    private void measureChildHeight(ViewGroup child, int heightToMeasure, int widthMeasureSpec) {
        // Width comes from this view's spec with no padding and the child's layout width; height
        // is always EXACTLY the given value.
        int widthMeasureSpecChild = getChildMeasureSpec(widthMeasureSpec, 0,
                child.getLayoutParams().width);
        int heightMeasureSpecChild = MeasureSpec
                .makeMeasureSpec(heightToMeasure, MeasureSpec.EXACTLY);
        child.measure(widthMeasureSpecChild, heightMeasureSpecChild);
    }
}
