/*
 * Hosts the browser screen and animates three bottom overlays over it: a scan report bar, a
 * purchase bar, and a settings drawer with separate portrait and landscape layouts. Each overlay
 * is moved by a Rebound spring whose current value onSpringUpdate copies into the view's Y
 * position. The show and hide methods place a spring at displayHeight and target just above or
 * just below it. displayHeight is computed in onOrientationChanged and setDisplayHeights.
 * Visibility flags in GlobalVariables and the current FragmentHome are shared with the fragment,
 * which calls back into the public show, hide and refresh methods. Menu taps go through onClick
 * and handleClick, which open fragments through changeFragment, start share, VPN or rating
 * intents, or dismiss the bars.
 */
package com.talretor.securebrowser.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringListener;
import com.facebook.rebound.SpringSystem;
import com.talretor.securebrowser.AppLog;
import com.talretor.securebrowser.Appirater;
import com.talretor.securebrowser.R;
import com.talretor.securebrowser.Utils;
import com.talretor.securebrowser.application.AnalyticsApplication;
import com.talretor.securebrowser.custom_views.SwipeDismissTouchListener;
import com.talretor.securebrowser.fragment.FragmentAppPurchase;
import com.talretor.securebrowser.fragment.FragmentHistory;
import com.talretor.securebrowser.fragment.FragmentHome;
import com.talretor.securebrowser.fragment.FragmentNormalWebView;
import com.talretor.securebrowser.fragment.FragmentSetting;
import com.talretor.securebrowser.fragment.FragmentTabs;
import com.talretor.securebrowser.fragment.ParentFragment;
import com.talretor.securebrowser.helpers.DisplayHelper;
import com.talretor.securebrowser.helpers.GlobalVariables;
import com.talretor.securebrowser.helpers.NativeHelper;
import com.talretor.securebrowser.helpers.PlistHelper;
import com.talretor.securebrowser.helpers.ScreenNavigation;
import com.talretor.securebrowser.helpers.context_helper.ResourceHelper;
import com.talretor.securebrowser.helpers.logger.Logger;
import com.talretor.securebrowser.helpers.sharedpref.UserPref;
import com.talretor.securebrowser.model.SafetyResult;
import com.talretor.securebrowser.model.SkuModel;
import com.talretor.securebrowser.tracking.google_tracking.GoogleTrackers;
import com.talretor.securebrowser.tracking.localytics.LocalyticsTrackers;
import com.talretor.securebrowser.util.AppConfig;
import com.talretor.securebrowser.util.dialogs.AppEndDialogueBuilder;
import com.talretor.securebrowser.vpn.ui.main.VpnActivity;
import com.talretor.securebrowser.vpn.util.PermissionUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import webHistoryDatabase.bookmarks;

/**
 * Registers itself as the SpringListener of all three springs, so onSpringUpdate tells them apart
 * by identity. It is also the click listener of every menu item, bar button and hint view wired in
 * setReferences.
 */
public class HomeActivity extends BaseActivity implements SpringListener, View.OnClickListener {

    private static final String TAG = HomeActivity.class.getSimpleName();
    /**
     * Bookmark icons of the portrait and landscape drawers. They are updated together, and
     * setBookMarks stores a Boolean tag on each, which isCurrenPageBookMarked reads back.
     */
    private ImageView iv_bookmark1, iv_bookmark_land;

    private TextView reportButtonText;
    private ImageView reportButtonImg;
    private TextView tv_detectratio, tv_lastseen;
    private ViewGroup reportContainer;
    private ViewGroup appPurchasePanel;

    /**
     * Baseline Y coordinate for every bar animation. Showing targets displayHeight minus a bar
     * height, and hiding targets displayHeight plus that height plus the bottom bar. It comes
     * either from DisplayHelper or from the measured content view height minus the drawer bottom
     * bar.
     */
    public   int displayHeight;

    private RelativeLayout reportButton;
    private ViewGroup reportMainButton;
    /**
     * Drives reportContainer's Y.
     */
    private Spring reportSpring;
    /**
     * Drives appPurchasePanel's Y.
     */
    private Spring appPurchaseSpring;
    /**
     * Drives the Y of both drawer layouts at once.
     */
    private Spring settingsSpring;

    /**
     * Portrait drawer. showDrawer makes it visible and hides the landscape one when the screen is
     * in portrait.
     */
    private ViewGroup vg_settins_menu;
    private ViewGroup vg_settins_menu_landscape;

    /**
     * Tracker hint overlay. While the hint preference flag is set and this view is visible,
     * onClick swallows taps on other views.
     */
    private ViewGroup vg_tracker_hint;

    /** The browser screen while it exists, for code outside it (deep links). */
    private static HomeActivity instance;

    /**
     * Returns null before the first onCreate and after the registered instance is destroyed.
     */
    public static HomeActivity getInstance() {
        return instance;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-registers on every resume, so the screen that most recently came to the front is the
        // one getInstance returns.
        instance = this;
        // Lets the show methods set the GlobalVariables visibility flags again after a stop.
        this.onStopCalled = false;
        NativeHelper.getInstnace().currentAcitvity = this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // Views are looked up first because the springs' listener and every show and hide method
        // write to them.
        setReferences(parentView);
        ScreenNavigation.pushActivApp("SCREEN_BROWSER");

        // Posted on a Handler created here on the main thread. The rating prompt runs one second
        // after creation, not during it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Appirater.appLaunched(HomeActivity.this);
            }
        }, 1000);
        // The springs must exist before any show, hide or getHeightDimension call, because each of
        // these dereferences them.
        initializeSprings();
        String did = UserPref.getInstance().getDeviceID();
        // The device id is pushed to NativeHelper only when a non-empty id is stored.
        if (!TextUtils.isEmpty(did)) {
            NativeHelper.getInstnace().setDeviceId(this);
        }
        setIntentExtras();
    }

    /**
     * True between onStop and the next onResume. While it is true, the show methods skip setting
     * the visibility flags that onStop cleared.
     */
    private boolean onStopCalled;

    /**
     * external screen navigation start
     */
    private void setIntentExtras() {

        // Acts only when the launching intent carries the nested "BKEY_BUNDLE". Its "BKEY_SCREEN"
        // string is passed on as is, which is null when that key is absent.
        if (getIntent() != null && getIntent().getBundleExtra("BKEY_BUNDLE") != null) {
            Bundle bundle = getIntent().getBundleExtra("BKEY_BUNDLE");
            String screen = bundle.getString("BKEY_SCREEN");
            ScreenNavigation.getInstance().setCurrentDefaultScreen(screen);
        }

    }


    @Override
    protected void serviceResult(ArrayList<SkuModel> list) {
        // Both the success and the error callback end in setDisplayHeights, so the screen finishes
        // its layout whether or not the product lookup worked.
        super.serviceResult(list);
        setDisplayHeights();
    }

    @Override
    protected void serviceError(AppPurchaseActivity.Error error) {
        super.serviceError(error);
        setDisplayHeights();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared only if it still points here, so a newer instance registered meanwhile is kept.
        if (instance == this) {
            instance = null;
        }
        // Cancels a pending auto-hide of the report bar, so the runnable does not fire on a
        // destroyed screen.
        reportTimerHandler.removeCallbacks(reportTimerRunnable);
        ScreenNavigation.popActivApp("SCREEN_BROWSER");
        // The current page URL and webview id are saved so they can be read back from UserPref
        // later.
        if (GlobalVariables.getInstnace().currentHomeFragment != null) {
            UserPref.getInstance().setLastUrl(GlobalVariables.getInstnace().currentHomeFragment.getCurrentUrl());
            UserPref.getInstance().setLastId(GlobalVariables.getInstnace().currentHomeFragment.getWebviewId());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Passes true so that an open drawer is re-shown for the new orientation and a closed one
        // is animated away.
        onOrientationChanged(true);
    }

    /**
     * Recomputes displayHeight and re-targets the bars. When both stored portrait and landscape
     * heights are positive, DisplayHelper supplies the value at once. Otherwise the method waits
     * for the next layout pass and measures the content view instead.
     */
    private void onOrientationChanged(boolean animationRequired) {
       final int drawerBottomBar = DisplayHelper.getInstance().getDrawerBottomBar(HomeActivity.this);

        if (UserPref.getInstance().getPortrainHeight() > 0 && UserPref.getInstance().getLandHeight() > 0) {
            displayHeight = DisplayHelper.getInstance().getDisplayHeight(isLandscapedOrientation()
                    , HomeActivity.this);

            // With animation, an open drawer is shown again in the new layout and
            // orientationIsJustChanged is raised for one second. A closed drawer is snapped to the
            // open position and slid off below the screen.
            if (animationRequired) {
                if (GlobalVariables.getInstnace().isDrawerShowing) {
                    GlobalVariables.getInstnace().orientationIsJustChanged = true;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            GlobalVariables.getInstnace().orientationIsJustChanged = false;
                        }
                    }, 1000);
                    showDrawer();
                } else {
                    int cValue = 0;

                    if (isPortraitOrientation()) {
                        // Open position for the current orientation, the display height minus the
                        // drawer height that NativeHelper reports.
                        cValue = displayHeight -
                                NativeHelper.getInstnace().getDrawerHeight(true, this
                                );
                    }

                    if (isLandscapedOrientation()) {
                        cValue = displayHeight -
                                NativeHelper.getInstnace().getDrawerHeight(false, this
                                );
                    }
                    if (cValue != -1) {
                        // Example: displayHeight 1800, drawer 600 and bottom bar 100 start the
                        // spring at 1200 and end it at 2000. Doubling the bottom bar keeps the
                        // drawer clear of the translucent bottom bar.
                        this.settingsSpring.setCurrentValue(cValue);
                        this.settingsSpring.setEndValue(displayHeight + drawerBottomBar * 2);
                    }

                    GlobalVariables.getInstnace().isDrawerShowing = false;
                }
            }
            // The report and purchase bars are re-targeted against the new displayHeight in both
            // the animated and the silent case.
            this.setBarsOnOrientation();


        } else {
            this.parentView.getViewTreeObserver().
                    addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Content view height minus the bottom bar. For example, 1920 minus
                            // 120 gives 1800.
                            displayHeight = (getWindow().findViewById(android.R.id.content))
                                    .getHeight();

                            displayHeight -= drawerBottomBar;
                            // Removed in its first callback, so each call to onOrientationChanged
                            // measures exactly once.
                            parentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            if (GlobalVariables.getInstnace().isDrawerShowing) {
                                showDrawer();
                            }
                            setBarsOnOrientation();
                        }
                    });


        }
    }

    /**
     * Runs after the product lookup returns in either way. It sets displayHeight, then on the UI
     * thread hides the loader and parks the report and purchase springs.
     */
    private void setDisplayHeights() {
        displayHeight = DisplayHelper.getInstance().getDisplayHeight(isLandscapedOrientation()
                , this);

        // Moves the view work onto the UI thread whatever thread delivered the service callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activityLevelLoader(View.GONE);
                getHeightDimension();
                // The inherited isDataSetledEarlier flag keeps setData and the routing to the
                // "screen" extra from running again on a later callback.
                if (!isDataSetledEarlier) {
                    setData();
                    Intent myIntent = getIntent();
                    if (myIntent != null &&
                            !TextUtils.isEmpty(myIntent.getStringExtra("screen"))) {
                        moveToScreen(myIntent.getStringExtra("screen"));
                    }
                }
            }
        });

    }

    /**
     * Posted to reportContainer's queue so that it runs after pending layout. Only the end values
     * change, so both bars animate from wherever they are to DisplayHelper's original height.
     */
    private void getHeightDimension() {
        reportContainer.post(new Runnable() {
            public void run() {
                reportSpring.setEndValue(DisplayHelper.getInstance().getOrignalHeight(isLandscapedOrientation(),
                        HomeActivity.this));
                appPurchaseSpring.setEndValue(DisplayHelper.getInstance().getOrignalHeight(isLandscapedOrientation(),
                        HomeActivity.this));
            }
        });
    }

    /**
     * Recomputes heights without the drawer animation, then slides the report bar in from
     * displayHeight.
     */
    public void refreshDisplayHeight() {
        onOrientationChanged(false);
        setForShowReport();
    }


    /**
     * 40dp converted to pixels with the display density. At density 2.0 this gives 80.
     */
    private int getDefaultHeight() {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources()
                .getDisplayMetrics());
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.onStopCalled = true;
        Logger.logE(TAG, "onStop called");
        // Both flags are cleared so the fragment sees the tracker fab and safe bar as hidden while
        // the screen is stopped.
        GlobalVariables.getInstnace().fabVisibility = false;
        GlobalVariables.getInstnace().safeBarVisibility = false;
    }

    public void showTrackFab() {
        // Leaves the flag alone when it is already set, and sets it only while the screen is not
        // stopped.
        if (GlobalVariables.getInstnace().fabVisibility) {
            return;
        }

        if (!onStopCalled) {
            GlobalVariables.getInstnace().fabVisibility = true;
        }
    }

    // Tracker fab visibility on url bar visiblity
    public void hideTrackerFab() {
        // The fab flag is cleared only when the tracker hint is not flagged visible, so the fab
        // stays while the hint is shown.
        if (!UserPref.getInstance().getTrackerHintVisibility()) {
            GlobalVariables.getInstnace().fabVisibility = false;
        }
    }

    private boolean isWebviewHaveProperUrl() {
        FragmentHome webV = GlobalVariables.getInstnace().currentHomeFragment;
        // True only when a home fragment exists and its URL is non-empty and not "about:blank",
        // compared without case.
        if (webV != null && !TextUtils.isEmpty(webV.getCurrentUrl()) && !webV.getCurrentUrl().equalsIgnoreCase("about:blank")) {
            return true;
        }
        return false;
    }

    /**
     * Set report or purchase bar visibility.
     */
    private void setBarsOnOrientation() {
        // The purchase bar is kept shown only when it is flagged visible, safe search has not been
        // bought, no scans remain and a real page is loaded. In every other case its spring is
        // parked below the screen.
        if (GlobalVariables.getInstnace().appbarVisibility) { // Open purchase bar
            if (
                    !UserPref.getInstance().getSafeSearchPurchase() &&
                            NativeHelper.getInstnace().getScanRemain() <= 0 && isWebviewHaveProperUrl()
                    ) {
                setForShowPurchaseBar();
            } else {
                setForHidePurchaseBar();
            }

        } else {
            setForHidePurchaseBar();
        }

        // The report bar is kept shown only when it is flagged visible, the fragment has a report
        // and a real page is loaded.
        if (GlobalVariables.getInstnace().safeBarVisibility) {
            if (GlobalVariables.getInstnace().currentHomeFragment.isReportAvailable && isWebviewHaveProperUrl()) {
                setForShowReport();
            } else {
                setForHideReport();
            }


        } else {
            setForHideReport();
        }


    }

    /**
     * Slides the drawer of the current orientation below the screen, starting from its measured
     * height. The fragment is told that the drawer is closed even when it was not open.
     */
    public void hideDrawer() {
        if (GlobalVariables.getInstnace().isDrawerShowing) {
            // -1 stays when neither orientation test matches. In that case no animation runs and
            // isDrawerShowing stays set.
            int cValue = -1;

            if (isPortraitOrientation()) {
                cValue = displayHeight - this.vg_settins_menu.getHeight();
            }
            if (isLandscapedOrientation()) {
                cValue = displayHeight - this.vg_settins_menu_landscape.getHeight();
            }
            if (cValue != -1) {
                this.settingsSpring.setCurrentValue(cValue);

                // Targets displayHeight plus twice the bottom bar, the same closed position that
                // onOrientationChanged uses.
                this.settingsSpring.setEndValue(displayHeight + DisplayHelper.getInstance().getDrawerBottomBar(getApplicationContext()) * 2);
                GlobalVariables.getInstnace().isDrawerShowing = false;
                /* google track */
                GoogleTrackers.Companion.setEHamburger_Menu_Closed();
            }
        }

        if (GlobalVariables.getInstnace().currentHomeFragment != null) {
            GlobalVariables.getInstnace().currentHomeFragment.drawerStatusChanged(false);
        }

    }

    private void sendNoThankClick() {
        // The broadcast stays inside the app process through LocalBroadcastManager. Listeners
        // register for this action string.
        Intent intent = new Intent("LBCAST_BAR_NO_THANKS_CLICK");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Ignored while the drawer is open or while the report bar is already flagged visible. The
     * purchase panel is hidden first, so the two bars never overlap. Each successful show restarts
     * the auto-hide timer.
     */
    public void showReportBar() {
        if (!GlobalVariables.getInstnace().isDrawerShowing && !GlobalVariables.getInstnace().safeBarVisibility) {
            this.appPurchasePanel.setVisibility(View.GONE);
            this.reportContainer.setVisibility(View.VISIBLE);
            setForShowReport();
            if (!onStopCalled) {
                GlobalVariables.getInstnace().safeBarVisibility = true;
            }
            startTimer();

        }
    }

    public void setForShowReport() {
        // Example: displayHeight 1800 and a 270 px safe bar slide the report bar from 1800 up to
        // 1530.
        this.reportSpring.setCurrentValue(this.displayHeight);
        this.reportSpring.setEndValue(this.displayHeight - this.getBarHeight());
    }

    public void hideReportBar() {
        setForHideReport();
        // The container is set to GONE at once, so the slide-down toward the hidden target is not
        // seen.
        this.reportContainer.setVisibility(View.GONE);
        GlobalVariables.getInstnace().safeBarVisibility = false;

    }

    private void setForHideReport() {
        this.reportSpring.setCurrentValue(this.displayHeight);
        // Example: 1800 + 270 + 100 = 2170, fully below the screen and its bottom bar.
        this.reportSpring.setEndValue(this.displayHeight + this.getBarHeight() + DisplayHelper.getInstance().getDrawerBottomBar(this));
        // extra bottom bar height because of the transparent bottom bar.
    }

    public void hidePurchaseBar() {
        setForHidePurchaseBar();
        this.appPurchasePanel.setVisibility(View.GONE);
        // Clearing this flag makes setBarsOnOrientation keep the bar hidden after later rotations.
        GlobalVariables.getInstnace().appbarVisibility = false;
    }

    private void setForHidePurchaseBar() {
        this.appPurchaseSpring.setCurrentValue(this.displayHeight);
        this.appPurchaseSpring.setEndValue(this.displayHeight + this.getBarHeight() + DisplayHelper.getInstance().getDrawerBottomBar(this));
    }

    private float getBarHeight() {
        // Chooses which bar height applies. When scanning is on, in settings or through the
        // fragment's vtScan, and scans remain or safe search was bought, the 90sdp safe bar height
        // is used. Otherwise the 50sdp purchase bar height is used. Both the report and the
        // purchase springs use this value.
        if (UserPref.getInstance().getSafeScanEnabled() || (GlobalVariables.getInstnace().currentHomeFragment != null && GlobalVariables.getInstnace().currentHomeFragment.vtScan)) {
            if (NativeHelper.getInstnace().getScanRemain() > 0 || UserPref.getInstance().getSafeSearchPurchase())
                return getSafeBarHeight();
            else
                return getAppPurchaseBarHeight();
        } else {
            return getAppPurchaseBarHeight();
        }

    }

    private float getSafeBarHeight() {
        float result = getResources().getDimension(R.dimen._90sdp);
        return NativeHelper.getInstnace().getPxValue(result, this);
    }

    private float getAppPurchaseBarHeight() {
        float result = getResources().getDimension(R.dimen._50sdp);
        return NativeHelper.getInstnace().getPxValue(result, this);
    }

    public void setReport(final SafetyResult resultStatus) {
        // Detection ratio shown as "positive/total", for example 3 of 70 engines gives "3/70".
        SpannableString content = new SpannableString(resultStatus.getPositive() + "/" + resultStatus.getTotal());
        tv_detectratio.setText(content);
        Date parsedDate = null;
        // A null or badly formatted last-seen value throws here. The exception is caught and only
        // logged, so tv_lastseen keeps its earlier text.
        try {
            String last = resultStatus.getLastSeen();
            AppLog.printLog("LAST Date ", "   " + last);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            parsedDate = dateFormat.parse(last);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (parsedDate != null) {
            String dateText = "Last Scanned on " + parsedDate.getDate() + "/" + (parsedDate.getMonth() + 1);
            AppLog.printLog("LAST SCANNED ", "   " + dateText);
            // Evaluated left to right, so the month is added as a number before the concatenation.
            // A zero-based month 2 on day 15 gives "3/15". The text shows month/day, while the log
            // line above shows day/month.
            tv_lastseen.setText(parsedDate.getMonth() + 1 + "/" + parsedDate.getDate());
        }
        reportButtonText.setText(resultStatus.getButtonString());
        reportButtonImg.setImageResource(resultStatus.getButtonImage());

        // The background is chosen by the result's color resource. A color other than red, yellow
        // or green leaves the previous background in place.
        if (resultStatus.color == R.color.red_1) {
            reportMainButton.setBackground(ResourceHelper.getInstance().getDrawable(R.drawable.bg_scan_result_dangrous_selector));
        } else if (resultStatus.color == R.color.yellow_1) {
            reportMainButton.setBackground(ResourceHelper.getInstance().getDrawable(R.drawable.bg_scan_result_suspecious_selector));
        } else if (resultStatus.color == R.color.green_colour_1) {
            reportMainButton.setBackground(ResourceHelper.getInstance().getDrawable(R.drawable.bg_scan_result_safe_selector));
        }
    }

    public void setreportResources() {

        // Applies only when safe scanning is enabled. It shows the safe icon, clears the ratio and
        // date texts, and stops the button from taking taps.
        if (UserPref.getInstance().getSafeScanEnabled()) {
            reportButtonImg.setImageDrawable(ResourceHelper.getInstance().getDrawable(R.drawable.scan_status_big_safe));
            tv_lastseen.setText("");
            tv_detectratio.setText("");
            reportButton.setClickable(false);
            reportButtonText.setText(getString(R.string.safe));
        }

    }


    public void showPurchaseBar() {
        // The upgrade title is refreshed even when the drawer is open. Only the slide-in below is
        // skipped in that case.
        TextView tv = parentView.findViewById(R.id.txt_upgrade_title_home);
        tv.requestLayout();
        tv.setVisibility(View.VISIBLE);
        tv.setText( getNoThanksMessage());
        // ClickableSpan receives taps only when the TextView uses LinkMovementMethod.
        tv.setMovementMethod(LinkMovementMethod.getInstance());


        if (GlobalVariables.getInstnace().isDrawerShowing) {
            return;
        }
        // The report container is hidden first, so only one bottom bar shows at a time.
        this.reportContainer.setVisibility(View.GONE);
        this.appPurchasePanel.setVisibility(View.VISIBLE);

        setForShowPurchaseBar();

        if (!this.onStopCalled) {
            GlobalVariables.getInstnace().appbarVisibility = true;
        }

    }

    private void setForShowPurchaseBar() {
        this.appPurchaseSpring.setCurrentValue(this.displayHeight);
        // Rises by getBarHeight from displayHeight. With the 50sdp bar at 135 px and displayHeight
        // 1800, it ends at 1665.
        this.appPurchaseSpring.setEndValue(this.displayHeight - this.getBarHeight());


    }


    private SpannableStringBuilder getNoThanksMessage() {
        String noLonger = getString(R.string.no_longer_protected);
        String noThanks = getString(R.string.no_thanks);

        // Three trailing spaces give the link an end marker for lastIndexOf below.
        String yourText = noLonger + "   " + noThanks + "   ";

        SpannableStringBuilder ssBuilder = new SpannableStringBuilder(yourText);

        // Initialize a new ForegroundColorSpan with specific color.
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ResourceHelper.getInstance().getColor(R.color.fj_white));

        // The span runs from the first occurrence of the no-thanks text up to the trailing spaces.
        // Example: a 20-character first string and a 9-character link give text of length 35, a
        // start of 23 and an end of 32, covering exactly the 9 link characters.
        int startIndexOfLink = yourText.indexOf(noThanks);
        int endIndexOfLink = yourText.lastIndexOf("   ");

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                manageNoThanksCLick();
            }
        };
        // Flag 0 applies the span's default flags.
        ssBuilder.setSpan(
                clickableSpan, // Span to add
                startIndexOfLink, // Start of the span (inclusive)
                endIndexOfLink, // End of the span (exclusive)
                0
        );
        // Apply the color span
        ssBuilder.setSpan(foregroundColorSpan, startIndexOfLink, endIndexOfLink, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return ssBuilder;
    }


    private void manageNoThanksCLick() {
        try {
            Calendar c = Calendar.getInstance();
            // Calendar.add carries over month ends, so the 25th of a 30-day month becomes the 5th
            // of the next month.
            c.add(Calendar.DAY_OF_MONTH, 10);
            // The deadline is stored as epoch milliseconds written as a decimal string.
            String remainTime = "" + c.getTimeInMillis();

            UserPref.getInstance().setNoThanksRemain(remainTime);
            if (GlobalVariables.getInstnace().currentHomeFragment != null) {
                // Asks the fragment to recompute its bottom bars now that the no-thanks deadline
                // is set.
                GlobalVariables.getInstnace().currentHomeFragment.setBottomBars(GlobalVariables.getInstnace().currentHomeFragment, true);
            }
            sendNoThankClick();


        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Opens the drawer for the current orientation and hides the other layout. The drawer slides
     * up from displayHeight to displayHeight minus the drawer height, for example from 1800 to
     * 1200 for a 600 px drawer.
     */
    public void showDrawer() {
        int cValue = -1;
        if (isPortraitOrientation()) {
            cValue = displayHeight -
                    NativeHelper.getInstnace().getDrawerHeight(true, this
                    );
            // The open-menu event is tracked only when the layout was hidden, so re-showing after
            // a rotation with the same layout visible is not counted twice.
            if (this.vg_settins_menu.getVisibility() == View.GONE ||
                    this.vg_settins_menu.getVisibility() == View.INVISIBLE) {
                vg_settins_menu.setVisibility(View.VISIBLE);
                /* Google Tracking */
                GoogleTrackers.Companion.setEHamburger_Menu_Open();
            }
            vg_settins_menu_landscape.setVisibility(View.GONE);
        } else if (isLandscapedOrientation()) {
            cValue = displayHeight -
                    NativeHelper.getInstnace().getDrawerHeight(false, this
                    );
            if (this.vg_settins_menu_landscape.getVisibility() == View.GONE ||
                    this.vg_settins_menu_landscape.getVisibility() == View.INVISIBLE) {
                vg_settins_menu_landscape.setVisibility(View.VISIBLE);

                /* Google Tracking */
                GoogleTrackers.Companion.setEHamburger_Menu_Open();
            }
            vg_settins_menu.setVisibility(View.GONE);
        }

        // When neither orientation matched, cValue stays -1. The drawer then does not move and
        // isDrawerShowing is not set, but the fragment is still told the drawer is open.
        if (cValue != -1) {
            this.settingsSpring.setCurrentValue(this.displayHeight);
            this.settingsSpring.setEndValue(cValue);
            GlobalVariables.getInstnace().isDrawerShowing = true;
        }

        if (GlobalVariables.getInstnace().currentHomeFragment != null) {
            GlobalVariables.getInstnace().currentHomeFragment.drawerStatusChanged(true);
        }

    }

    private void initializeSprings() {
        // One SpringSystem drives all three springs with the library's default tension and
        // friction.
        SpringSystem springSystem = SpringSystem.create();
        this.reportSpring = springSystem.createSpring();
        this.reportSpring.addListener(this);

        this.appPurchaseSpring = springSystem.createSpring();
        this.appPurchaseSpring.addListener(this);

        this.settingsSpring = springSystem.createSpring();
        this.settingsSpring.addListener(this);

    }


    private void setReferences(View rootView) {
        this.vg_settins_menu = rootView.findViewById(R.id.vg_settins_menu);
        this.vg_settins_menu_landscape = rootView.findViewById(R.id.vg_settins_menu_landscape);

        iv_bookmark1 = rootView.findViewById(R.id.iv_bookmark);
        iv_bookmark_land = rootView.findViewById(R.id.iv_bookmark_land);


        this.reportMainButton = rootView.findViewById(R.id.reportMainButton);
        this.reportContainer = rootView.findViewById(R.id.report_container);
        // The close area sits inside reportMainButton, so it is looked up there.
        LinearLayout safetyCloseLayout = this.reportMainButton.findViewById(R.id.lyt_safety_close);

        this.reportButton = this.reportMainButton.findViewById(R.id.reportButton);

        this.reportButtonImg = this.reportButton.findViewById(R.id.reportButtonImg);
        this.reportButtonText = this.reportButton.findViewById(R.id.reportButtonText);
        this.tv_detectratio = this.reportButton.findViewById(R.id.tv_detectratio);
        this.tv_lastseen = this.reportButton.findViewById(R.id.tv_lastseen);
        // Both bars start GONE, and the show methods make them visible on demand.
        this.reportContainer.setVisibility(ViewGroup.GONE);

        this.reportButton.setOnClickListener(this);
        safetyCloseLayout.setOnClickListener(this);

        this.appPurchasePanel = rootView.findViewById(R.id.app_purchase_layout_bar);
        rootView.findViewById(R.id.btn_layout_upgrade1).setOnClickListener(this);
        this.appPurchasePanel.setVisibility(ViewGroup.GONE);

        /* Tracker hint */
        this.vg_tracker_hint = rootView.findViewById(R.id.tracker_hint_layout);
        this.vg_tracker_hint.setOnClickListener(this);

        rootView.findViewById(R.id.ll_share).setOnClickListener(this);
        rootView.findViewById(R.id.rl_share_land).setOnClickListener(this);
        rootView.findViewById(R.id.ll_Vpn).setOnClickListener(this);
        rootView.findViewById(R.id.rl_Vpn_land).setOnClickListener(this);
        rootView.findViewById(R.id.ll_settings).setOnClickListener(this);
        rootView.findViewById(R.id.rl_settings_land).setOnClickListener(this);
        rootView.findViewById(R.id.ll_bookmark).setOnClickListener(this);
        rootView.findViewById(R.id.rl_bookmark_land).setOnClickListener(this);

        rootView.findViewById(R.id.ll_history).setOnClickListener(this);
        rootView.findViewById(R.id.rl_history_land).setOnClickListener(this);
        rootView.findViewById(R.id.ll_about).setOnClickListener(this);
        rootView.findViewById(R.id.rl_about_land).setOnClickListener(this);
        rootView.findViewById(R.id.ll_help).setOnClickListener(this);
        rootView.findViewById(R.id.rl_help_land).setOnClickListener(this);
        rootView.findViewById(R.id.ll_rate).setOnClickListener(this);
        rootView.findViewById(R.id.rl_rate_land).setOnClickListener(this);


        // Swiping the report button or its close area dismisses the report container. canDismiss
        // always returns true, so every swipe is accepted, and each dismissal goes through
        // doThisONBottomBarAway.
        reportButton.setOnTouchListener(new SwipeDismissTouchListener(
                reportContainer,
                null,
                new SwipeDismissTouchListener.DismissCallbacks() {
                    @Override
                    public boolean canDismiss(Object token) {
                        return true;
                    }

                    @Override
                    public void onDismiss(View view, Object token) {
                        doThisONBottomBarAway();
                    }
                }));

        safetyCloseLayout.setOnTouchListener(new SwipeDismissTouchListener(
                reportContainer,
                null,
                new SwipeDismissTouchListener.DismissCallbacks() {
                    @Override
                    public boolean canDismiss(Object token) {
                        return true;
                    }

                    @Override
                    public void onDismiss(View view, Object token) {
                        doThisONBottomBarAway();

                    }
                }));


    }

    /**
     * Marks that the user sent the bar away and asks the fragment to recompute its bottom bars.
     * Nothing happens without a current home fragment.
     */
    private void doThisONBottomBarAway() {
        FragmentHome fHome = GlobalVariables.getInstnace().currentHomeFragment;
        if (fHome != null) {
            fHome.barGoneClicked = true;
            fHome.setBottomBars(fHome, true);
        }
    }

    /* set hint */
    public void hintVisibility() {
        // Acts only while the home fragment exists and is visible. Before the hint has been
        // acknowledged it is shown, and afterwards it is hidden.
        if (GlobalVariables.getInstnace().currentHomeFragment != null && GlobalVariables.getInstnace().currentHomeFragment.isVisible()) {
            if (!UserPref.getInstance().getFirstTrackerHintVisibility()) {
                // first time show tracker hint ?
                this.toggleTrackerHint(true);
            } else {
                // afterwards hide the hint
                this.toggleTrackerHint(false);
            }
        }
    }

    private void onClickTrackHint() {
        // Records the acknowledgement first, so the hintVisibility call that follows takes the
        // hide branch.
        UserPref.getInstance().setFirstTrackerHintVisibility(true);
        hintVisibility();
        if (GlobalVariables.getInstnace().currentHomeFragment != null) {
            GlobalVariables.getInstnace().currentHomeFragment.setBottomBars(GlobalVariables.getInstnace().currentHomeFragment, true);
        }
    }

    private void toggleTrackerHint(boolean isVisible) {

        if (isVisible) {

            // The drawer is closed first, so it does not cover the hint.
            if (GlobalVariables.getInstnace().isDrawerShowing) {
                this.hideDrawer();
            }

            // Dereferences the current home fragment with no null check, so callers need a
            // fragment in place. hintVisibility checks for one.
            GlobalVariables.getInstnace().currentHomeFragment.makeDownScrollFalse();

            vg_tracker_hint.setVisibility(View.VISIBLE);
            // This preference flag is what onClick, toggleReport and hideTrackerFab read to know
            // the hint is up.
            UserPref.getInstance().setTrackerHintVisibility(true);

            finzenLoaderVisibility(View.GONE, null);
        } else {
            //  hint visible ?
            if (this.vg_tracker_hint.getVisibility() == View.VISIBLE) {
                UserPref.getInstance().setTrackerHintVisibility(false);
                this.vg_tracker_hint.setVisibility(View.GONE);
            }

        }

    }

    public void updateTrackerCount(int currentCount) {

    }

    @Override
    public void onSpringActivate(Spring spring) {
    }

    /**
     * Called on each animation frame. The spring's current value becomes the Y of its view, so all
     * bar movement comes from the spring targets set elsewhere.
     */
    @Override
    public void onSpringUpdate(Spring spring) {
        if (spring == this.reportSpring) {
            float safeSpringValue = (float) spring.getCurrentValue();
            this.reportContainer.setY(safeSpringValue);
        } else if (spring == this.settingsSpring) {
            float settingSpringValue = (float) spring.getCurrentValue();
            // Both drawer layouts get the same Y. A rotation then finds the other layout already
            // in position.
            vg_settins_menu.setY(settingSpringValue);
            vg_settins_menu_landscape.setY(settingSpringValue);

        }

        if (spring == this.appPurchaseSpring) {
            float settingSpringValue = (float) spring.getCurrentValue();
            this.appPurchasePanel.setY(settingSpringValue);
        }
    }

    @Override
    public void onSpringAtRest(Spring spring) {

    }

    @Override
    public void onSpringEndStateChange(Spring spring) {
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer, refreshes the fragment's bars and is consumed. Otherwise the
        // default back handling runs.
        if (GlobalVariables.getInstnace().isDrawerShowing) {
            hideDrawer();
            FragmentHome fHome = GlobalVariables.getInstnace().currentHomeFragment;
            if (fHome != null) {
                fHome.setBottomBars(fHome, true);
            }

            return;
        }


        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.logE(TAG, "onPause called");
    }

    ////////////////////////////////////////////////
    /// MENU ACTIONS
    ///////////////////////////////////////////////

    /**
     * Function to show Share Intent
     */
    private void callShareIntent() {
        GoogleTrackers.Companion.setEHamburger_Menu_Share();
        // Dereferences the current home fragment without a null check.
        String url = GlobalVariables.getInstnace().currentHomeFragment.currentUrl;
        String host = null;
        // The host becomes the share subject. An empty or malformed URL leaves it null, which is
        // sent as an empty subject.
        if (!TextUtils.isEmpty(url)) {
            try {
                URL netUrl = new URL(url);
                host = netUrl.getHost();

            } catch (MalformedURLException e) {
            }
        }
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        // The shared text is the activity title followed by the page URL.
        sharingIntent.putExtra(Intent.EXTRA_TEXT, getTitle() + "  " + GlobalVariables.getInstnace().currentHomeFragment.currentUrl + "  ");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, host == null ? "" : host);
        sharingIntent.setType("text/plain");
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_via)));
    }

    public void openVPNScreen() {
        // When AppConfig requires the phone state permission and it has not been granted, only the
        // permission request is made. The VPN screen opens from the permission result instead.
        if (AppConfig.Companion.getRequestPhoneStatePermission()) {
            if (PermissionUtil.isPhoneReadStatePermissionGranted(HomeActivity.this)) {
                startVpnIntent();
            } else {
                PermissionUtil.askPhoneStatePermission(HomeActivity.this);
            }
        } else {
            startVpnIntent();
        }
    }

    private void startVpnIntent() {
        // Starts VpnActivity after a 50 ms delay instead of within the current call.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(HomeActivity.this, VpnActivity.class);
                startActivity(intent);
            }
        }, 50);
    }

    public void openTabsScreen() {
        GoogleTrackers.Companion.setSTabs();

        // The tabs screen opens only when the current page has a URL. Otherwise the user gets a
        // short toast and nothing else changes.
        if (GlobalVariables.getInstnace().currentHomeFragment != null && !TextUtils.isEmpty(GlobalVariables.getInstnace().currentHomeFragment.getCurrentUrl())) {
            NativeHelper.getInstnace().hideKeyBoard(this);
            String purchaseScreenTag = FragmentTabs.class.getSimpleName();
            Fragment fragment = ParentFragment.newInstance("Tabs", false, "DKEY_TABS");
            changeFragment(fragment, true, purchaseScreenTag, purchaseScreenTag);
        } else {
            Toast.makeText(getApplicationContext(), "Please wait...", Toast.LENGTH_SHORT).show();
        }
    }

    private Fragment getFragmentByTag(String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    public void openSettingScreen() {
        GoogleTrackers.Companion.setSSettings();
        LocalyticsTrackers.Companion.setESettings();
        GoogleTrackers.Companion.setEHamburger_Menu_Settings();
        String purchaseScreenTag = FragmentSetting.class.getSimpleName();
        // The "DKEY_Settings" key passed to ParentFragment matches the key that moveToScreen
        // routes to this method.
        Fragment fragment = ParentFragment.newInstance("Settings", false, "DKEY_Settings");

        changeFragment(fragment, true, purchaseScreenTag, purchaseScreenTag);
    }

    public void openBookmarkScreen() {

        GoogleTrackers.Companion.setSBookmarks();
        GoogleTrackers.Companion.setEHamburger_Menu_Bookmarks();
        // Bookmarks and history share FragmentHistory's class name as their tag. The
        // "DKEY_Bookmarks" key is what tells them apart.
        String purchaseScreenTag = FragmentHistory.class.getSimpleName();
        Fragment fragment = ParentFragment.newInstance(getResources().getString(R.string.bookmarks), false, "DKEY_Bookmarks");

        changeFragment(fragment, true, purchaseScreenTag, purchaseScreenTag);
    }

    public void openHistoryScreen() {
        GoogleTrackers.Companion.setSHistory();
        GoogleTrackers.Companion.setEHamburger_Menu_History();
        String purchaseScreenTag = FragmentHistory.class.getSimpleName();

        Fragment fragment = ParentFragment.newInstance(getResources().getString(R.string.history), false, "DKEY_History");


        changeFragment(fragment, true, purchaseScreenTag, purchaseScreenTag);
    }

    private void popCurrentFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Pops one entry synchronously, and only when the back stack has entries. The next screen
        // is then not stacked on the one being left.
        if (fragmentManager != null && fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStackImmediate();
        }
    }

    private void handleClick(View view) {
        // Every handled view except R.id.iv_settings first closes the drawer. Ids without a case
        // below end there.
        if (view.getId() != R.id.iv_settings)
            hideDrawer();
        switch (view.getId()) {
            case R.id.btn_layout_upgrade1:
                showAppPurchaseScreen();
                break;
            case R.id.ll_share:
            case R.id.rl_share_land:
                callShareIntent();
                break;
            case R.id.ll_Vpn:
            case R.id.rl_Vpn_land:
                GoogleTrackers.Companion.setEHamburger_Menu_Vpn();
                openVPNScreen();
                break;
            case R.id.ll_settings:
            case R.id.rl_settings_land:
                // A non-home fragment is popped first, so settings replaces it instead of stacking
                // on it.
                if (!amIOnHomeFragment()) {
                    popCurrentFragment();
                }
                openSettingScreen();
                break;
            case R.id.ll_bookmark:
            case R.id.rl_bookmark_land:
                openBookmarkScreen();
                break;
            case R.id.ll_history:
            case R.id.rl_history_land:
                openHistoryScreen();
                break;
            case R.id.ll_about:
            case R.id.rl_about_land:
                GoogleTrackers.Companion.setSAbout();
                GoogleTrackers.Companion.setEHamburger_Menu_About();
                openNormalWebView("DKEY_ABOUT");
                break;
            case R.id.ll_help:
            case R.id.rl_help_land:
                GoogleTrackers.Companion.setSHelp();
                GoogleTrackers.Companion.setEHamburger_Menu_Help();
                openNormalWebView("DKEY_HELP");
                break;
            case R.id.ll_rate:
            case R.id.rl_rate_land:
                callRate(view);
                break;

            case R.id.tracker_hint_layout:
                onClickTrackHint();
                break;
            case R.id.lyt_safety_close:
                onClickReportBarAway();
                break;
            case R.id.reportButton:
                toggleReport();
                break;

            case R.id.lyt_tracker_count:
            case R.id.txt_tracker_count:
                trackerFabClick();
                break;


        }
    }

    public void onClickReportBarAway() {
        doThisONBottomBarAway();
    }

    /**
     * Created during construction on the main thread, so its callbacks run on the main looper.
     */
    private final Handler reportTimerHandler = new Handler();

    private final Runnable reportTimerRunnable = new Runnable() {
        @Override
        public void run() {
            onClickReportBarAway();
        }
    };

    /**
     * Removes any pending callback first, so repeated calls restart the countdown instead of
     * stacking it. The delay is getRmSecs seconds, and 5 gives 5000 ms. Zero or a negative value
     * leaves the bar with no auto-hide.
     */
    public void startTimer() {

        reportTimerHandler.removeCallbacks(reportTimerRunnable);
        if (UserPref.getInstance().getRmSecs() > 0) {


            reportTimerHandler.postDelayed(reportTimerRunnable, UserPref.getInstance().getRmSecs() * 1000);
        }
    }

    /**
     * App purchase screen
     */
    protected void showAppPurchaseScreen() {
        String purchaseScreenTag = FragmentAppPurchase.class.getSimpleName();
        Fragment fragment = FragmentAppPurchase.newInstance(getString(R.string.app_purchase_title), false, "DKEY_APP_PERCHASE_DIALOG");
        changeFragment(fragment, true, purchaseScreenTag, purchaseScreenTag);
    }


    /**
     * Function to Share this app over other platform
     */
    private void callRecommendedIntent() {
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);

        sharingIntent.putExtra(Intent.EXTRA_TEXT, Utils.getRecommendedValue());
        sharingIntent.setType("text/plain");
        // Launched through a chooser with request code 1234. This class has no result handler for
        // it.
        startActivityForResult(Intent.createChooser(sharingIntent, getString(R.string.share_via)), 1234);

    }

    /**
     * Function to call App Rater over play/app store
     */
    public void callRate(View v) {
        openRateIntent();
        GoogleTrackers.Companion.setEHamburger_Menu_Rate();
    }

    private void openRateIntent() {
        // Both rate events are tracked even when no store link is configured.
        GoogleTrackers.Companion.setERate();
        LocalyticsTrackers.Companion.setERate();
        Intent callPlayStore = new Intent(Intent.ACTION_VIEW);
        String strAppLink = PlistHelper.getInstance().getAppUrl();

        // No activity is started when the app URL is null or empty.
        if (strAppLink != null && !strAppLink.isEmpty()) {
            callPlayStore.setData(Uri.parse(strAppLink));
            startActivityForResult(callPlayStore, 1234);
        }
    }


    /**
     * Open eula/about/help/password reset page in a web view screen
     */
    private void openNormalWebView(String key) {
        // A screen other than home is popped first, so the web page replaces it.
        if (!amIOnHomeFragment()) {
            popCurrentFragment();
        }
        hideDrawer();
        String url = "";
        String tittle = "";
        int n = -1;
        switch (key) {
            case "DKEY_EULA":
                n = 0;
                break;
            case "DKEY_ABOUT":
                n = 1;
                break;
            case "DKEY_HELP":
                n = 2;
                break;
            case "DKEY_PASSWORD_RESET":
                n = 3;
                break;

        }
        switch (n) {
            case 0: {
                url = PlistHelper.getInstance().getEulaUrl();
                tittle = getString(R.string.end_user_license_agreement);
                break;
            }

            case 1: {
                url = PlistHelper.getInstance().getAboutUrl();
                tittle = getString(R.string.about);
                break;
            }
            case 2: {
                url = PlistHelper.getInstance().getHelpUrl();
                tittle = getString(R.string.help);
                break;
            }
            case 3: {
                url = PlistHelper.getInstance().getPasswordResetUrl();
                tittle = getString(R.string.password_reset);
                break;
            }

        }

        String purchaseScreenTag = FragmentNormalWebView.class.getSimpleName();

        Bundle data = new Bundle();
        // The fragment reads its page address from "BKEY_URL" in this bundle.
        data.putString("BKEY_URL", url);
        Fragment fragment = ParentFragment.newInstance(tittle, false, key, data);

        changeFragment(fragment, true, purchaseScreenTag, purchaseScreenTag);


    }

    private void trackerFabClick() {
        GlobalVariables.getInstnace().currentHomeFragment.onClickTrackerFab();
    }

    private void toggleReport() {
        // While the hint is flagged visible, a tap on the report button dismisses the hint instead
        // of toggling the report.
        if (UserPref.getInstance().getTrackerHintVisibility()) {
                this.onClickTrackHint();
        } else {
            GlobalVariables.getInstnace().currentHomeFragment.toggleReport();
        }


    }

    @Override
    public void onClick(View view) {
        // While the hint is flagged and shown, a tap on any other view only closes the drawer and
        // goes no further.
        if (view.getId() != R.id.tracker_hint_layout) {
            if (UserPref.getInstance().getTrackerHintVisibility()) {
                if (this.vg_tracker_hint.getVisibility() == View.VISIBLE) {
                    this.hideDrawer();
                    return;
                }
            }
        }
        handleClick(view);
    }

    ////////////////////////////////////////////////////////
    ////   GLOBAL HELPER

    public void changeBookMarkIcon(String url) {
        // All stored bookmarks are loaded on each call.
        List<bookmarks> bookmarkArr = AnalyticsApplication.daoSession.getBookmarksDao().loadAll();


        // Bookmarks are scanned newest first. The icon is filled on the first match, and every
        // non-match sets the outline icon. An empty list sets the outline icon.
        Collections.reverse(bookmarkArr);
        if (bookmarkArr.isEmpty()) {
            setBookMarks(false);
        }

        for (int i = 0; i < bookmarkArr.size(); i++) {
            // The stored URL is trimmed and compared without case. The argument is used as given.
            if (bookmarkArr.get(i).getUrl().trim().equalsIgnoreCase(url)) {
                // Only the empty-list path goes through setBookMarks and updates the view tags.
                // The loop changes backgrounds alone.
                iv_bookmark1.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_bookmark_white_24dp));
                iv_bookmark_land.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_bookmark_white_24dp));
                break;
            } else {
                iv_bookmark1.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_bookmark_border_white_24dp));
                iv_bookmark_land.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_bookmark_border_white_24dp));
            }
        }
    }

    /**
     * Sets both icons and records the state as a Boolean view tag on each.
     */
    public void setBookMarks(boolean flag) {

        Drawable selectBookmark = ResourceHelper.getInstance().getDrawable(R.drawable.ic_bookmark_white_24dp);
       if(flag) {
           iv_bookmark1.setBackground(selectBookmark);
           iv_bookmark_land.setBackground(selectBookmark);
           iv_bookmark1.setTag(true);
           iv_bookmark_land.setTag(true);
       } else {

           Drawable unselectBookmark = ResourceHelper.getInstance().getDrawable(R.drawable.ic_bookmark_border_white_24dp);
           iv_bookmark1.setBackground(unselectBookmark);
           iv_bookmark_land.setBackground(unselectBookmark);
           iv_bookmark1.setTag(false);
           iv_bookmark_land.setTag(false);
       }




    }
    /**
     * Reads the tag of the icon for the current orientation. A missing tag counts as not
     * bookmarked.
     */
    private boolean isCurrenPageBookMarked(){
        if(isPortraitOrientation()&&iv_bookmark1.getTag()!=null && iv_bookmark1.getTag().equals(true))
            return true;
        else if(isLandscapedOrientation()&&iv_bookmark_land.getTag()!=null && iv_bookmark_land.getTag().equals(true))
            return true;
        return false;

    }

    public boolean amIOnHomeFragment() {
        // Checks the fragment now in R.id.fragment_container. It is false when the container is
        // empty.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment != null && fragment instanceof FragmentHome) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Routes the "screen" extra to its screen. A key with no case here is ignored.
     */
    private void moveToScreen(String key) {
        switch (key) {
            case "DKEY_ABOUT":
                openNormalWebView(key);
                GoogleTrackers.Companion.setSAbout();
                GoogleTrackers.Companion.setEHamburger_Menu_About();
                break;
            case "DKEY_HELP":
                openNormalWebView(key);
                GoogleTrackers.Companion.setSHelp();
                GoogleTrackers.Companion.setEHamburger_Menu_Help();
                break;
            case "DKEY_PASSWORD_RESET":
                openNormalWebView(key);
                break;
            case "DKEY_EULA":
                openNormalWebView(key);
                break;
            case "DKEY_HOME":
                // openBrowserHome is inherited from the base activity.
                openBrowserHome();
                break;
            case "DKEY_Bookmarks":
                openBookmarkScreen();
                break;
            case "DKEY_History":
                openHistoryScreen();
                break;
            case "DKEY_Settings":
                openSettingScreen();
                break;
            case "DKEY_VPN":
                openVPNScreen();
                break;
            case "DKEY_TABS":
                openTabsScreen();
                break;
        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // Only request code 3 is handled. A grant reopens the VPN flow, which now passes the
            // permission check, if the network is up, and shows a network error otherwise.
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length >= 0 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (Utils.isNetworkConnected(this)) {
                        openVPNScreen();
                    } else {
                        AppEndDialogueBuilder.showNetworkError(this);
                    }


                } else if (permissions.length > 0) {
                    // When the grant is refused, the error dialog appears only while the system
                    // still allows a rationale. After a permanent refusal nothing is shown.
                    if (ActivityCompat.shouldShowRequestPermissionRationale
                            (this, permissions[0])) {
                        AppEndDialogueBuilder.showPermissionError(this);
                    }

                }
                return;
            }

        }

    }


}
