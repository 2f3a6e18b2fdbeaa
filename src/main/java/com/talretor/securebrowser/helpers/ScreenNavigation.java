package com.talretor.securebrowser.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.talretor.securebrowser.activity.HomeActivity;
import com.talretor.securebrowser.fragment.ParentHomeFragment;
import com.talretor.securebrowser.helpers.sharedpref.UserPref;
import com.talretor.securebrowser.vpn.ui.main.VpnActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens the app's two main screens (browser and VPN) from anywhere, and keeps track of which of
 * them are open. The browser screen is told where to go with the string extra "screen" (a DKEY_
 * key such as "DKEY_ABOUT"; empty opens the plain browser), the VPN screen gets a deep link in
 * "ll_deep_link_url" or a promo code in "promo_id".
 */
public class ScreenNavigation {

    public static final String SCREEN_BROWSER = "SCREEN_BROWSER";
    private static final ScreenNavigation INSTANCE = new ScreenNavigation();
    /** Main screens that are currently created, in the order they were created. */
    private static final List<String> activeScreens = new ArrayList<>();

    /** Key the browser opens when it is started without one. */
    private String currentDefaultScreen = "";
    /** Main screen the user was on last; null until a screen records itself. */
    private String lastScreen;

    private ScreenNavigation() {
    }

    public static ScreenNavigation getInstance() {
        return INSTANCE;
    }

    public static synchronized void pushActivApp(String screen) {
        activeScreens.add(screen);
    }

    /** Undoes one pushActivApp for this screen when it is destroyed. */
    public static synchronized void popActivApp(String screen) {
        activeScreens.remove(screen);
    }

    public static synchronized List<String> getActiveScreenList() {
        return new ArrayList<>(activeScreens);
    }

    public void setCurrentDefaultScreen(String screen) {
        currentDefaultScreen = screen == null ? "" : screen;
    }

    public void saveLastScreen(ParentHomeFragment fragment) {
        if (fragment != null) {
            lastScreen = SCREEN_BROWSER;
        }
    }

    public void callHomeActivity(Context context, String key) {
        context.startActivity(getcallHomeActivity(context, key));
    }

    public Intent getcallHomeActivity(Context context, String key) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra("screen", key == null ? "" : key);
        return withTaskFlags(context, intent);
    }

    public void callVPNScreen(Context context) {
        context.startActivity(getcallVPNScreen(context));
    }

    public Intent getcallVPNScreen(Context context) {
        return withTaskFlags(context, new Intent(context, VpnActivity.class));
    }

    /** The VPN screen handles the deep link once it has started. */
    public void callVPNScreen(Context context, String url) {
        context.startActivity(getcallVPNScreen(context, url));
    }

    public Intent getcallVPNScreen(Context context, String url) {
        Intent intent = getcallVPNScreen(context);
        intent.putExtra("ll_deep_link_url", url);
        return intent;
    }

    public void callVPNScreenPromoDeepLink(Context context, String code) {
        context.startActivity(getcallVPNScreenPromoDeepLink(context, code));
    }

    public Intent getcallVPNScreenPromoDeepLink(Context context, String code) {
        Intent intent = getcallVPNScreen(context);
        intent.putExtra("promo_id", code);
        return intent;
    }

    /**
     * Opens the main screen the user was on last; before any screen recorded itself, the start
     * mode the user chose decides. The browser opens at the given key, else at the default one.
     */
    public void initLastScreen(Context context, String key) {
        boolean browser = lastScreen != null ? SCREEN_BROWSER.equals(lastScreen) : UserPref.getInstance().getIsBrowser();
        if (browser) {
            callHomeActivity(context, TextUtils.isEmpty(key) ? currentDefaultScreen : key);
        } else {
            callVPNScreen(context);
        }
    }

    /**
     * Screens above an existing one are closed and the screen is started again with the new
     * extras, so it reads them in onCreate; a context that is no activity needs a new task.
     */
    private Intent withTaskFlags(Context context, Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
