/*
 * Callbacks through which the elastic views report scroll changes and overscroll positions.
 */
package com.brarilia.common.ui.ux;

import android.view.View;

public interface IOnScrollListener {
    void onScrollChanged(View view, int l, int t, int oldl, int oldt);
    void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY);
}
