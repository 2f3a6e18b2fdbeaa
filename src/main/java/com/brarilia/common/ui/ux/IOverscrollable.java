/*
 * Shared contract the dashboards use to reach either elastic view.
 */
package com.brarilia.common.ui.ux;

public interface IOverscrollable {
    void setOnScrollListener(IOnScrollListener listener);
    int getMaxOverscrollDistance();
    void scrollToViewId(int viewId);
}
