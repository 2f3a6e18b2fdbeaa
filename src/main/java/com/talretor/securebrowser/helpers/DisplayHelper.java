package com.talretor.securebrowser.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.View;

import com.talretor.securebrowser.R;
import com.talretor.securebrowser.helpers.sharedpref.UserPref;

/**
 * Screen heights the browser's sliding panels are placed against. The usable height is the
 * window's content height minus the bottom menu bar; it is stored per orientation once measured,
 * so the other orientation can be placed before it has been laid out.
 */
public class DisplayHelper {

    private static final DisplayHelper INSTANCE = new DisplayHelper();

    private DisplayHelper() {
    }

    public static DisplayHelper getInstance() {
        return INSTANCE;
    }

    /** Height in pixels of the browser's bottom menu bar. */
    public int getDrawerBottomBar(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.drawer_bottom_bar_height);
    }

    /**
     * Usable height for the orientation: measured when the window is laid out in it (and then
     * stored), else the stored value, else estimated from the screen size.
     */
    public int getDisplayHeight(boolean landscape, Activity activity) {
        boolean currentLandscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        View content = activity.getWindow().findViewById(android.R.id.content);
        int measured = content != null ? content.getHeight() : 0;
        if (measured > 0 && currentLandscape == landscape) {
            int height = measured - getDrawerBottomBar(activity);
            if (landscape) {
                UserPref.getInstance().setLandHeight(height);
            } else {
                UserPref.getInstance().setPortrainHeight(height);
            }
            return height;
        }
        int stored = landscape ? UserPref.getInstance().getLandHeight() : UserPref.getInstance().getPortrainHeight();
        if (stored > 0) {
            return stored;
        }
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        return (landscape ? shortSide : longSide) - getStatusBarHeight(activity) - getDrawerBottomBar(activity);
    }

    /**
     * Y below both the usable area and the bottom bar: a panel placed there is off screen.
     */
    public int getOrignalHeight(boolean landscape, Activity activity) {
        return getDisplayHeight(landscape, activity) + getDrawerBottomBar(activity);
    }

    private int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
