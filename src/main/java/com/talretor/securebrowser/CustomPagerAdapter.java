package com.talretor.securebrowser;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

/**
 * Two pages over views that are already children of the ViewPager in the layout: history and
 * bookmarks for the history screen, normal and private tabs for the tabs screen. Pages are looked
 * up, never created or removed.
 */
public class CustomPagerAdapter extends PagerAdapter {

    private static final int[] HISTORY_PAGES = {R.id.vg_hist_exp, R.id.vg_bookhist};
    private static final int[] TAB_PAGES = {R.id.rv_tabs, R.id.rv_private};
    private static final int[] HISTORY_TITLES = {R.string.history, R.string.bookmarks};
    private static final int[] TAB_TITLES = {R.string.tab_page_tabs, R.string.tab_page_private};

    private final Activity activity;
    private final boolean isHistory;

    public CustomPagerAdapter(Activity activity, boolean isHistory) {
        this.activity = activity;
        this.isHistory = isHistory;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return container.findViewById((isHistory ? HISTORY_PAGES : TAB_PAGES)[position]);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The pages belong to the layout and stay in it.
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return activity.getString((isHistory ? HISTORY_TITLES : TAB_TITLES)[position]);
    }
}
