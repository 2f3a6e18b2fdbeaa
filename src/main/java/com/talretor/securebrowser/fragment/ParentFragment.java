package com.talretor.securebrowser.fragment;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.android.vending.billing.IInAppBillingService;
import com.talretor.securebrowser.R;
import com.talretor.securebrowser.activity.BaseActivity;
import com.talretor.securebrowser.activity.HomeActivity;
import com.talretor.securebrowser.helpers.GlobalVariables;
import com.talretor.securebrowser.helpers.NativeHelper;
import com.talretor.securebrowser.model.SafetyResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of every browser screen shown in HomeActivity's fragment container. It creates the screens
 * from their DKEY_ keys, keeps the open tabs (one FragmentHome per tab id), opens tabs and URLs,
 * carries a bundle from one screen to the next, and passes bar, drawer and loader requests on to
 * the activity.
 */
public abstract class ParentFragment extends Fragment {

    private static final String BKEY_TITLE = "BKEY_TITLE";
    private static final String BKEY_KEY = "BKEY_KEY";
    static final String BKEY_PRIVATE = "BKEY_PRIVATE";
    static final String BKEY_TAB_ID = "BKEY_TAB_ID";
    static final String BKEY_TAB_URL = "BKEY_TAB_URL";

    /** Open tabs by tab id, in the order they were opened. */
    private static final Map<Long, Fragment> fragmentMap = new LinkedHashMap<>();
    /** Bundle one screen leaves for the next one to pick up (see getChangeCarrier). */
    private static Bundle changeCarrier;

    /**
     * Creates the screen for a key. The title and key go into the arguments, with the private
     * flag and the extra bundle's entries.
     */
    public static Fragment newInstance(String title, boolean isPrivate, String key) {
        return newInstance(title, isPrivate, key, null);
    }

    public static Fragment newInstance(String title, boolean isPrivate, String key, Bundle data) {
        Fragment fragment;
        switch (key) {
            case "DKEY_TABS":
                fragment = new FragmentTabs();
                break;
            case "DKEY_Settings":
                fragment = new FragmentSetting();
                break;
            case "DKEY_History":
            case "DKEY_Bookmarks":
                fragment = new FragmentHistory();
                break;
            case "DKEY_ABOUT":
            case "DKEY_HELP":
            case "DKEY_EULA":
            case "DKEY_PASSWORD_RESET":
                fragment = new FragmentNormalWebView();
                break;
            case "DKEY_APP_PERCHASE_DIALOG":
                fragment = new FragmentAppPurchase();
                break;
            case "DKEY_Tracker_Fragemnt":
                fragment = new FragmentTrackerList();
                break;
            case "DKEY_Worning":
                fragment = new FragmentWarning();
                break;
            case "DKEY_Report_Fragment":
                fragment = new FragmentReport();
                break;
            case "DKEY_Search_Fragment":
                fragment = new SearchedResultFragment();
                break;
            case "DKEY_HOME":
                fragment = new FragmentHome();
                break;
            default:
                throw new IllegalArgumentException("No screen for key " + key);
        }
        Bundle args = data != null ? new Bundle(data) : new Bundle();
        args.putString(BKEY_TITLE, title);
        args.putString(BKEY_KEY, key);
        args.putBoolean(BKEY_PRIVATE, isPrivate);
        fragment.setArguments(args);
        return fragment;
    }

    public String getTitle() {
        return getArguments() != null ? getArguments().getString(BKEY_TITLE, "") : "";
    }

    /** The DKEY_ key this screen was created with. */
    public String getFragmentTag() {
        return getArguments() != null ? getArguments().getString(BKEY_KEY, "") : "";
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View back = view.findViewById(R.id.iv_toolbar_back);
        if (back != null) {
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickBack();
                }
            });
        }
        TextView title = view.findViewById(R.id.txt_toolbar_title);
        if (title != null && TextUtils.isEmpty(title.getText())) {
            title.setText(getTitle());
        }
    }

    /** What the back key does on this screen: by default it closes the screen. */
    protected void onClickBack() {
        popCurrentFragment();
    }

    /**
     * Called by the activity for the back key. A tab with no page behind it lets the activity
     * handle the key (leave the app); every other screen runs its onClickBack.
     */
    public boolean handleBackPressed() {
        if (this instanceof ParentHomeFragment && TextUtils.isEmpty(((ParentHomeFragment) this).backWardUrl)) {
            return false;
        }
        onClickBack();
        return true;
    }

    /** Title shown in this screen's toolbar and used as the window's title. */
    public void setTitle(String title) {
        if (getActivity() != null) {
            getActivity().setTitle(title == null ? "" : title);
        }
        View view = getView();
        TextView titleView = view != null ? (TextView) view.findViewById(R.id.txt_toolbar_title) : null;
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public View getToolbar() {
        return getView() != null ? getView().findViewById(R.id.toolbar) : null;
    }

    public void changeStatusBarColor(int colorRes) {
        Activity activity = getActivity();
        if (NativeHelper.getInstnace().checkActivity(activity) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, colorRes));
        }
    }

    // ---------------------------------------------------------------- screens

    public void changeFragment(Fragment fragment, boolean addToBackStack, String tag, String name) {
        BaseActivity activity = getBaseActivity();
        if (activity != null) {
            activity.changeFragment(fragment, addToBackStack, tag, name);
        }
    }

    /** Closes the top screen; queued, so it is safe from lifecycle callbacks. */
    public void popCurrentFragment() {
        FragmentManager manager = getActivity() != null ? getActivity().getSupportFragmentManager() : null;
        if (manager != null && manager.getBackStackEntryCount() > 0) {
            manager.popBackStack();
        }
    }

    /** Class name of the screen in the container, "" when there is none. */
    public String getCurrentFragmentName() {
        FragmentActivity activity = getActivity();
        Fragment current = activity != null ? activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) : null;
        return current != null ? current.getClass().getSimpleName() : "";
    }

    public void removeFragment(Fragment fragment) {
        FragmentActivity activity = getActivity();
        if (activity != null && fragment != null && fragment.isAdded()) {
            activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    public void showAppPurchaseScreen() {
        String purchaseScreenTag = FragmentAppPurchase.class.getSimpleName();
        Fragment fragment = newInstance(getString(R.string.app_purchase_title), false, "DKEY_APP_PERCHASE_DIALOG");
        changeFragment(fragment, true, purchaseScreenTag, purchaseScreenTag);
    }

    public IInAppBillingService getIInAppBillingService() {
        BaseActivity activity = getBaseActivity();
        return activity != null ? activity.getIInAppBillingService() : null;
    }

    // ---------------------------------------------------------------- tabs

    public Map<Long, Fragment> getFragmentMap() {
        return fragmentMap;
    }

    /** Files the tab under this id, dropping any other id it was filed under. */
    public void updateFragmentMap(Long id, FragmentHome fragment) {
        fragmentMap.values().remove(fragment);
        addFragmentToMap(id, fragment);
    }

    public void addFragmentToMap(Long id, FragmentHome fragment) {
        if (id != null && fragment != null) {
            fragmentMap.put(id, fragment);
        }
    }

    /** The tab's row got a new id: file the tab under it. */
    public void updateFragmentId(FragmentHome fragment, Long newId) {
        updateFragmentMap(newId, fragment);
    }

    /** The row of tab oldId was stored again as newId: move its tab there and tell the tab. */
    public void updateFragmentId(Long oldId, Long newId) {
        Fragment fragment = fragmentMap.remove(oldId);
        if (fragment instanceof FragmentHome) {
            ((FragmentHome) fragment).id = newId;
            fragmentMap.put(newId, fragment);
        }
    }

    public void clearAllFragments() {
        fragmentMap.clear();
    }

    public void clearAllPrivateFragments() {
        clearTabs(true);
    }

    public void clearAllNonPrivateFragment() {
        clearTabs(false);
    }

    private void clearTabs(boolean isPrivate) {
        List<Long> ids = new ArrayList<>();
        for (Map.Entry<Long, Fragment> entry : fragmentMap.entrySet()) {
            if (entry.getValue() instanceof FragmentHome && ((FragmentHome) entry.getValue()).isPrivate == isPrivate) {
                ids.add(entry.getKey());
            }
        }
        for (Long id : ids) {
            removeFragment(fragmentMap.remove(id));
        }
    }

    /**
     * Shows the tab with this id, closing the screens above the tabs. A tab that is not open yet
     * is created and loads the URL; an open one keeps its page unless forceLoad asks it to load
     * the URL (through the change carrier, read when it resumes).
     */
    public void openTab(Long id, String title, String url, boolean isPrivate, boolean forceLoad, boolean addToBackStack) {
        BaseActivity activity = getBaseActivity();
        if (activity == null) {
            return;
        }
        Fragment tab = id != null ? fragmentMap.get(id) : null;
        FragmentHome home;
        if (tab instanceof FragmentHome) {
            home = (FragmentHome) tab;
            if (forceLoad && !TextUtils.isEmpty(url)) {
                Bundle bundle = new Bundle();
                bundle.putInt("BKEY_REDIRECTED_FUNCTION", 207);
                bundle.putString("BKEY_NEW_REDIRECT_URL", url);
                setChangeCarrier(bundle);
            }
        } else {
            home = newTab(id, title, url, isPrivate);
            addFragmentToMap(id, home);
        }
        if (forceLoad) {
            GlobalVariables.getInstnace().forceLoader = true;
            activity.finzenLoaderVisibility(View.VISIBLE, home);
        }
        activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        String name = FragmentHome.class.getSimpleName();
        activity.changeFragment(home, addToBackStack, name, name);
    }

    /** Opens the URL in a new tab (id null: the tab gets its id when its row is stored). */
    public void openUrl(String title, String url, boolean isPrivate, Long id) {
        BaseActivity activity = getBaseActivity();
        if (activity == null) {
            return;
        }
        FragmentHome home = newTab(id, title, url, isPrivate);
        addFragmentToMap(id, home);
        activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        String name = FragmentHome.class.getSimpleName();
        activity.changeFragment(home, false, name, name);
    }

    private static FragmentHome newTab(Long id, String title, String url, boolean isPrivate) {
        Bundle data = new Bundle();
        if (id != null) {
            data.putLong(BKEY_TAB_ID, id);
        }
        data.putString(BKEY_TAB_URL, url);
        return (FragmentHome) newInstance(title, isPrivate, "DKEY_HOME", data);
    }

    /**
     * Bundle left by one screen for the next: key BKEY_REDIRECTED_FUNCTION 207 asks the tab to
     * load BKEY_NEW_REDIRECT_URL.
     */
    public Bundle getChangeCarrier() {
        return changeCarrier;
    }

    public void setChangeCarrier(Bundle bundle) {
        changeCarrier = bundle;
    }

    // ---------------------------------------------------------------- loaders

    public void finzenLoaderVisibility(int visibility, FragmentHome fragment) {
        BaseActivity activity = getBaseActivity();
        if (activity != null) {
            activity.finzenLoaderVisibility(visibility, fragment);
        }
    }

    /** Loader for work that is not a page load, such as deleting tabs. */
    public void nonSecureLoaderVisibility(int visibility) {
        BaseActivity activity = getBaseActivity();
        if (activity != null) {
            activity.activityLevelLoader(visibility);
        }
    }

    public boolean isLoaderVisible() {
        BaseActivity activity = getBaseActivity();
        return activity != null && activity.isLoaderVisible();
    }

    public void showProggessBar() {
        nonSecureLoaderVisibility(View.VISIBLE);
    }

    public void hideProggessBar() {
        nonSecureLoaderVisibility(View.GONE);
    }

    // ---------------------------------------------------------------- toasts and sound

    public void showToast(String message, Activity activity) {
        NativeHelper.getInstnace().showToast(activity, message, Toast.LENGTH_SHORT);
    }

    public void showToast(String message, int duration) {
        NativeHelper.getInstnace().showToast(getActivity(), message, duration);
    }

    /** Plays the warning sound once. */
    public void playWarningMusic() {
        if (getContext() == null) {
            return;
        }
        MediaPlayer player = MediaPlayer.create(getContext(), R.raw.warning_sound);
        if (player == null) {
            return;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        player.start();
    }

    // ---------------------------------------------------------------- hooks

    /** Tabs light their home button when the page is the home page. */
    protected void setHomeIcon(boolean isEnable) {
    }

    /** Tabs show the number of trackers found on the page. */
    protected void updateTrackerCount(int count) {
    }

    // ---------------------------------------------------------------- passed on to HomeActivity

    public void hideDrawer() {
        HomeActivity home = getHomeActivity();
        if (home != null) {
            home.hideDrawer();
        }
    }

    public void showDrawer() {
        HomeActivity home = getHomeActivity();
        if (home != null) {
            home.showDrawer();
        }
    }

    public void showReportBar() {
        HomeActivity home = getHomeActivity();
        if (home != null) {
            home.showReportBar();
        }
    }

    public void hideReportBar() {
        HomeActivity home = getHomeActivity();
        if (home != null) {
            home.hideReportBar();
        }
    }

    public void showPurchaseBar() {
        HomeActivity home = getHomeActivity();
        if (home != null) {
            home.showPurchaseBar();
        }
    }

    public void hidePurchaseBar() {
        HomeActivity home = getHomeActivity();
        if (home != null) {
            home.hidePurchaseBar();
        }
    }

    public void showTrackFab() {
        HomeActivity home = getHomeActivity();
        if (home != null) {
            home.showTrackFab();
        }
    }

    public void hideTrackerFab() {
        HomeActivity home = getHomeActivity();
        if (home != null) {
            home.hideTrackerFab();
        }
    }

    /** Hides the report bar, the purchase bar and the tracker button, e.g. while the drawer is open. */
    public void hideBarsAndFab() {
        HomeActivity home = getHomeActivity();
        if (home != null) {
            home.hideReportBar();
            home.hidePurchaseBar();
            home.hideTrackerFab();
        }
    }

    public void hintVisibility() {
        HomeActivity home = getHomeActivity();
        if (home != null) {
            home.hintVisibility();
        }
    }

    public void refreshDisplayHeight() {
        HomeActivity home = getHomeActivity();
        if (home != null) {
            home.refreshDisplayHeight();
        }
    }

    /** Fills the report bar from a safety result. */
    public void setSafetyReport(SafetyResult result) {
        HomeActivity home = getHomeActivity();
        if (home != null && result != null) {
            home.setReport(result);
        }
    }

    /** Resets the report bar to its plain state. */
    public void setReportReferences() {
        HomeActivity home = getHomeActivity();
        if (home != null) {
            home.setreportResources();
        }
    }

    public void onClickTabs() {
        HomeActivity home = getHomeActivity();
        if (home != null) {
            home.openTabsScreen();
        }
    }

    public void onClickVPN() {
        HomeActivity home = getHomeActivity();
        if (home != null) {
            home.openVPNScreen();
        }
    }

    private BaseActivity getBaseActivity() {
        Activity activity = getActivity();
        return activity instanceof BaseActivity && NativeHelper.getInstnace().checkActivity(activity) ? (BaseActivity) activity : null;
    }

    private HomeActivity getHomeActivity() {
        Activity activity = getActivity();
        return activity instanceof HomeActivity && NativeHelper.getInstnace().checkActivity(activity) ? (HomeActivity) activity : null;
    }
}
