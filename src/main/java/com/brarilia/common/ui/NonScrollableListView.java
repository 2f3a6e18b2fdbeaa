/*
 * A ListView that measures itself tall enough to hold all its rows, so it can sit inside a
 * scrolling parent without scrolling itself.
 */
package com.brarilia.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class NonScrollableListView extends ListView {

    public NonScrollableListView(Context context) {
        super(context);
    }

    public NonScrollableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NonScrollableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With AT_MOST and a very large bound, ListView measures its children and reports their
        // combined height. Copying that height into the layout params fixes it for later layout
        // passes.
        int unspecifiedMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, unspecifiedMeasureSpec);
        getLayoutParams().height = getMeasuredHeight();
    }
}
