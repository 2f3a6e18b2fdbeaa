/*
 * Runs the browser screen of a home tab. It binds the URL bar, a WebView and the bottom menu, and
 * sends every address the user enters through omnibarResults. That method either asks the
 * safety-rating service about a URL before loading it, or turns free text into a search. Retrofit
 * callbacks from that service reach successfulSafetyResultReceived, which loads the page, opens a
 * warning fragment or falls back to a search. The nested WebViewClient records each page in the
 * tab and history tables, starts tracker detection and refreshes the back/forward buttons. Flags
 * such as isNavigationPresssed, vtScan, isSafetyResultFetching and currentSafetyResult carry state
 * between these asynchronous steps, and per-page report state is parked in GlobalVariables so it
 * can be restored after the URL is edited.
 */
package com.talretor.securebrowser.fragment;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.app.NotificationCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;
import com.talretor.securebrowser.AppLog;
import com.talretor.securebrowser.BuildConfig;
import com.talretor.securebrowser.DisplayWebView;
import com.talretor.securebrowser.R;
import com.talretor.securebrowser.UrlAdapter;
import com.talretor.securebrowser.UrlEditText;
import com.talretor.securebrowser.UrlPojo;
import com.talretor.securebrowser.Utils;
import com.talretor.securebrowser.activity.HomeActivity;
import com.talretor.securebrowser.application.AnalyticsApplication;
import com.talretor.securebrowser.custom.VideoEnabledWebView;
import com.talretor.securebrowser.custom.WebVideoHelper;
import com.talretor.securebrowser.eventbus_pojo.UploadingMsg;
import com.talretor.securebrowser.helpers.AnimationHelper;
import com.talretor.securebrowser.helpers.DbHelper;
import com.talretor.securebrowser.helpers.DisplayHelper;
import com.talretor.securebrowser.helpers.DownloadHelper;
import com.talretor.securebrowser.helpers.GlobalVariables;
import com.talretor.securebrowser.helpers.NativeHelper;
import com.talretor.securebrowser.helpers.PlistHelper;
import com.talretor.securebrowser.helpers.ScreenNavigation;
import com.talretor.securebrowser.helpers.SearchHelper;
import com.talretor.securebrowser.helpers.TipScreenHelper;
import com.talretor.securebrowser.helpers.TrackerHelper;
import com.talretor.securebrowser.helpers.context_helper.ResourceHelper;
import com.talretor.securebrowser.helpers.logger.Logger;
import com.talretor.securebrowser.helpers.sharedpref.UserPref;
import com.talretor.securebrowser.helpers.vpn_helper.InitializeVpn;
import com.talretor.securebrowser.model.BingSearchResponse;
import com.talretor.securebrowser.model.SafetyResult;
import com.talretor.securebrowser.model.SearchResult;
import com.talretor.securebrowser.model.TrackerFoundModel;
import com.talretor.securebrowser.service.BingRestClient;
import com.talretor.securebrowser.service.BingService;
import com.talretor.securebrowser.service.SafetyRestClient;
import com.talretor.securebrowser.service.SafetyService;
import com.talretor.securebrowser.tracking.google_tracking.GoogleTrackers;
import com.talretor.securebrowser.tracking.localytics.LocalyticsTrackers;
import com.talretor.securebrowser.tracking.kochava.KochavaTracking;
import com.talretor.securebrowser.util.AppConfig;
import com.talretor.securebrowser.util.IabBroadcastReceiver;
import com.talretor.securebrowser.util.dialogs.AppEndDialogueBuilder;
import com.talretor.securebrowser.vpn.TalretorVPNApplication;
import com.talretor.securebrowser.vpn.controller.network.NetworkManager;
import com.talretor.securebrowser.vpn.controller.network.NetworkResultListener;
import com.talretor.securebrowser.vpn.eventbus.VpnStatusEvent;
import com.talretor.securebrowser.vpn.ui.iab.UpgradeVpnActivity;
import com.talretor.securebrowser.vpn.util.PermissionUtil;
import com.talretor.securebrowser.vpn.util.TrafficController;
import com.talretor.securebrowser.vpn.util.VpnUtil;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import de.blinkt.openvpn.core.VpnStatus;
import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import webHistoryDatabase.Tracker;
import webHistoryDatabase.bookmarks;
import webHistoryDatabase.tabhistory;
import webHistoryDatabase.webhistory;
import webHistoryDatabase.webhistoryDao;

/**
 * Abstract base for the browser tab; many calls cast this to FragmentHome, so every concrete
 * instance must be one. Subclasses supply defaultLoading, which picks the first URL. Setup runs
 * once per instance: onCreateView inflates and binds the views, and onActivityCreated calls
 * setData to apply WebView, cookie and header defaults. The class also registers itself as the URL
 * edit text's delegate, as the click listener of the menu views and as a VPN byte-count listener.
 */
public abstract class ParentHomeFragment extends ParentFragment implements DisplayWebView, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, IabBroadcastReceiver.IabBroadcastListener, VpnStatus.ByteCountListener
{

    private static final String TAG = ParentHomeFragment.class.getSimpleName();
    /**
     * When true, the next loadUrl skips WebView.loadUrl so a back/forward move or rescan is not
     * overridden by a fresh load; loadUrl always clears it again afterwards.
     */
    public boolean isNavigationPresssed;
    /**
     * While true the safety report bar stays hidden; every new omnibar load, safety check and
     * confirmed rescan resets it to false.
     */
    public boolean barGoneClicked;
    /**
     * Main-thread handler on which safety-report requests are posted, both for the current page
     * and for single search-result rows.
     */
    public Handler safetyHandler = new Handler();
    protected ViewGroup container;
    /**
     * First non-blank history entry behind the current page, recomputed by setWebViewBackforward;
     * null when there is none, which disables the back button.
     */
    protected String backWardUrl;
    /**
     * First non-blank history entry ahead of the current page, recomputed together with
     * backWardUrl; null disables the forward button.
     */
    protected String forwarUrl;
    /**
     * True while a safety request is in flight; dismissLoader refuses to hide the loader during
     * that time, and onViewCreated shows the loader again if it is still true a second later.
     */
    public boolean isSafetyResultFetching;
    /**
     * Pending single-URI file chooser callback; a new request first answers the old one with null,
     * and the UploadingMsg event answers it once and clears it.
     */
    public ValueCallback<Uri> mFilePathCallbackPre;
    /**
     * Pending multi-URI file chooser callback, handled like mFilePathCallbackPre but only when no
     * single-URI callback is waiting.
     */
    public ValueCallback<Uri[]> mFilePathCallback;
    /**
     * URL most recently requested or reached; omnibarResults, cleanUrl, addWwwIfRequired and the
     * page callbacks all overwrite it, so read it right after the step that sets it.
     */
    public String currentUrl = "";
    /**
     * Row id of this tab in the tabhistory table; null until onPageStarted or onPageFinished
     * creates a row or defaultUrlLoading restores one.
     */
    public Long id = null;
    /**
     * Marks a rescan the user asked for; it makes canSafeSearched return true and is cleared when
     * the safety response or failure arrives, or when the URL field gains or loses focus.
     */
    public boolean vtScan = false;
    /**
     * Offset passed to goBackOrForward for the back button; -1 is the entry right behind, -2 when
     * that one is about:blank and skipped.
     */
    protected int backwardIndex = -1;
    /**
     * Offset passed to goBackOrForward for the forward button, counted like backwardIndex but
     * positive.
     */
    protected int forwardIndex = 1;
    protected boolean isIdAvailable;
    /**
     * Set by shouldOverrideUrlLoading when a redirected URL has the same domain as the first URL
     * of the chain; omnibarResults resets it.
     */
    boolean sameDomain = false;
    /**
     * True until a tab row exists for this fragment; onPageStarted or onPageFinished creates the
     * row and clears it, and a restored tab starts with it false.
     */
    boolean newTab = true;
    /**
     * Direction of the last finished scroll gesture; isUpScrolling is set on an upward gesture,
     * and downScroll on a downward one lets the report bar and tracker button show.
     */
    boolean isUpScrolling = false;
    boolean downScroll = false;
    /**
     * Whether a safety report or a tracker scan applies to the page on screen; both gate the
     * bottom bars and are parked in GlobalVariables by omnibarResults.
     */
    public boolean isReportAvailable, isTrackerReportAvailable;
    /**
     * Private-tab flag; it picks the theme colors, the cookie handling and whether bookmarking
     * asks for confirmation.
     */
    public boolean isPrivate;
    protected View parentView;
    private UrlEditText urlEditText;
    private ImageView urlCleaner;
    private ImageView iv_vpn, iv_refresh, iv_tabsopened, forwardButton, backButton;
    private TextView txt_tabCount;
    private LinearLayout view_drawer_bottom;
    private ViewGroup header, home, webViewControls;
    private TextView btn_cancel;
    private ImageView searchIcon;
    private ImageView iv_menu_icon;
    private ViewGroup cancelScanContainer, scanningViewContainer, cancelButton;
    private VideoView scanningVideo;
    private TextView txt_webloadError;
    private TextView headerCover;
    private LinearLayout ll_urlview;
    private RelativeLayout rl_urlview;
    private ProgressBar progressbar1, progressbar2;
    /**
     * All four cookie references are taken from the same CookieSyncManager and CookieManager
     * singletons in startCookie, so the private and normal names point at the same instances.
     */
    private CookieSyncManager privateCookie, normalCookie;
    private CookieManager privateCookieManager, normalCookieManager;
    /**
     * Safety report for the page being loaded or shown; omnibarResults clears it at the start of
     * every new load after copying it to GlobalVariables.
     */
    private SafetyResult currentSafetyResult;
    /**
     * isScrollEndPointReached lets the bars show at the scroll end; isUrlInEditForm is true while
     * the URL field has focus, and while it is, setUrlEditText, hideKeyboard and the header layout
     * methods leave the field alone.
     */
    private boolean isScrollEndPointReached, isUrlInEditForm;
    private RelativeLayout rl_menu_tracker;
    private ImageView iv_menu_home, iv_menu_vpn, iv_menu_bookmark;
    private TextView tvTrackerCount;
    /**
     * isFailour is set by toggleErrorScreen and makes defaultOnPageFinished keep the WebView
     * hidden behind the error text.
     */
    private boolean isPagetRedirected, isFailour;
    private SafetyRestClient safetyRestClient = new SafetyRestClient();
    /**
     * Built from safetyRestClient during field initialization, so safetyRestClient must stay
     * declared and initialized above this line.
     */
    final SafetyService safetyService = safetyRestClient.getSafetyService();
    private String currentSearchTerm;
    private RelativeLayout webViewContainer;
    /**
     * Search hits for currentSearchTerm; the search results fragment reads them by index through
     * resultAtIndex, checkSafety(int) and loadSearchResult.
     */
    private List<SearchResult> searchResults = new ArrayList<>();
    private SearchedResultFragment searchedResultFragment;
    private NotificationManager notificationmanager;
    /**
     * Color resource id taken from the last safety report; -1 means no report yet, so
     * setProgressbarColor falls back to the default accent color.
     */
    private int reportColor = -1;
    /**
     * Highest back/forward list index seen since resetWebView set it to -1; doUpdateVisitedHistory
     * raises it.
     */
    private int reportIndex;
    private TextView tvTrackerCountHint;
    /**
     * Number of shouldOverrideUrlLoading calls since the last omnibar load; on the first call the
     * domain of that URL is stored in mydomainame.
     */
    private int counter_url = 0;
    private String mydomainame = "";
    private String urlSeprater = "URL_SEPRATOR";
    private ArrayList<TrackerFoundModel> trackerFoundList = new ArrayList<>();
    private String urlTitle = "";
    private int index = 0;
    /**
     * History URLs with case-insensitive duplicates removed, newest first; backs the URL bar's
     * autocomplete adapter and is indexed by its item click listener.
     */
    private List<UrlPojo> mList;
    /**
     * mParallaxImageHeight is the header height in pixels and the furthest the header slides;
     * displayHeight is copied from HomeActivity on every resume.
     */
    private int mParallaxImageHeight, displayHeight;
    /**
     * mScrollY is the scroll offset the header and bottom-bar logic work from; its meaning depends
     * on which scroll listener setViewListeners installed.
     */
    private int oldMScrolly, mScrollY = 0, mToolbarHeight;
    /**
     * Height of the bottom menu bar, used as the WebView container's bottom margin and as the
     * bar's slide distance.
     */
    private int drawerBottomBarHeight;
    private boolean mIsToolbarShown = false;
    /**
     * True while the URL header is slid in; the scroll callbacks read it to avoid starting the
     * same animation twice.
     */
    private boolean urlHeaderShowing = true;
    /**
     * Helper that owns the WebChromeClient installed on the WebView and reports progress,
     * full-screen and file-chooser events back here.
     */
    private WebVideoHelper videoHelpder;
    /**
     * Keeps showUpgradeBarIfRequired to one dialog; only tapping upgrade sets it back to false, so
     * cancelling suppresses further prompts for this fragment's life.
     */
    private boolean upgradeDialogShowed;
    /**
     * Replaced by a fresh instance on every tracker scan; holds the trackers found on the current
     * page.
     */
    private TrackerHelper trackerHelper;
    /**
     * First URL of a redirect chain with a scheme ensured, used only to derive mydomainame.
     */
    private String firstUrl;
    /**
     * trackerHandler and trackerRunnable debounce tracker scans: findTrackerUsingScript removes
     * any pending run before posting, so several page commits within 400 ms start only one scan of
     * the WebView's current URL.
     */
    private Handler trackerHandler = new Handler();
    /**
     * Once true, onCreateView returns the existing view and setData skips the default loading, so
     * the page and history survive view recreation.
     */
    private boolean isDefaultDataLoaded;
    private Runnable trackerRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            showTracker(urlWebView.getUrl());
        }
    };

    private static final int NOTIFICATION_ID = 1;
    /**
     * False until one second after onResume; before that, taps and focus on the URL field are
     * refused so a resume does not pop up the keyboard.
     */
    private boolean canBeEditNow;

    protected VideoEnabledWebView urlWebView;

    /**
     * Set by back/forward so the warning fragment learns, through its bundle, that the flagged
     * page was reached by navigation; setWarningBackPress clears it.
     */
    private boolean warningFromNavigation;
    private FragmentWarning.WarningCallback warningCallback;

    {
        // Callback given to the safety warning fragment: proceeding loads the flagged URL anyway
        // through continueLoading, declining goes back or home through setWarningBackPress.
        warningCallback = new FragmentWarning.WarningCallback()
        {
            @Override
            public void continuePage(boolean proceed)
            {
                if (proceed)
                {
                    continueLoading();
                }
                else
                {
                    setWarningBackPress();
                }
            }
        };
    }

    /**
     * Passing true removes disk files as well as the in-memory cache; does nothing before the
     * WebView is bound.
     */
    public void clearCaches()
    {
        if (urlWebView != null)
        {
            urlWebView.clearCache(true);
        }
    }

    /**
     * Needs the WebView bound by onCreateView, because unlike clearCaches it has no null check.
     */
    public void clearHistory()
    {

        urlWebView.clearHistory();
    }

    public Long getWebviewId()
    {
        return id;
    }

    /**
     * Returns the WebView's own URL, which can differ from currentUrl while a load or redirect is
     * in progress.
     */
    public String getWebviewUrl()
    {
        return urlWebView.getUrl();
    }

    /**
     * Runs when the user proceeds past a safety warning: it re-applies the stored report so the
     * bars and colors match, then loads the report's URL. If the report was cleared meanwhile
     * nothing happens.
     */
    private void continueLoading()
    {
        if (currentSafetyResult != null)
        {
            setReportResponse(currentSafetyResult);
            loadUrl(true, currentSafetyResult.getUrl());

        }

    }

    public void makeDownScrollFalse()
    {
        downScroll = false;
    }

    /**
     * Returns the cached view once data is loaded, so the WebView and its history are not rebuilt.
     * The first-visit flag is recorded once, then the layout is inflated and bound, and listeners
     * are attached after setReferences because they use the bound views. The app status check runs
     * only while the stored flag is set; a successful check clears it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (isDefaultDataLoaded)
        {
            return parentView;
        }

        if (UserPref.getInstance().getUserVisitsBrowser() == false)
        {
            UserPref.getInstance().setUserVisitsBrowser(true);
            LocalyticsTrackers.Companion.setEBrowser_Page_First_Time();
        }
        LocalyticsTrackers.Companion.setBrowserPage();
        parentView = inflater.inflate(R.layout.fragment_browser, container, false);
        setReferences(parentView);
        setViewListeners();
        setBackgroundImage();

        if (UserPref.getInstance().getShowAppEndInfo())
        {
            checkAppStatus();
        }
        return parentView;
    }

    /**
     * setData runs here rather than in onCreateView so the activity exists when the WebView,
     * cookies and dialogs are set up.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        Logger.logE(ParentHomeFragment.TAG, "onActivityCreated");
        setData();

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Logger.logE(ParentHomeFragment.TAG, "onCreate");

    }


    /**
     * Unregisters from EventBus before the parent call. Then it clears the children of the cached
     * view's parent, so parentView no longer has a parent if it is returned again; Android refuses
     * to add a view that already has one.
     */
    @Override
    public void onDestroy()
    {

        if (EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();

        if (parentView != null)
        {
            ViewGroup parent = (ViewGroup) parentView.getParent();
            if (parent != null)
            {
                parent.removeAllViews();
            }
        }

    }

    /**
     * EventBus calls this on the main thread. Only the connected state updates the icon here;
     * onResume and the byte-count path also call setVpnIcon.
     */
    public void onEventMainThread(VpnStatusEvent event)
    {
        if (isAdded() && isVisible() && event.getStatus() == VpnStatus.ConnectionStatus.LEVEL_CONNECTED)
        {
            setVpnIcon();
        }
    }

    /**
     * Shows the highlighted home icon when the page on screen is the saved home page.
     */
    @Override
    protected void setHomeIcon(boolean isEnable)
    {
        iv_menu_home.setImageDrawable(isEnable ? ResourceHelper.getInstance().getDrawable(R.drawable.tab_home_on) : ResourceHelper.getInstance().getDrawable(R.drawable.menu_home));
    }

    /**
     * While the drawer is open the home, VPN and bookmark items are dimmed to 20% and disabled.
     * The tracker item follows the drawer only when the plist enables trackers; otherwise it stays
     * at half opacity and unclickable. The menu button swaps to a close icon while the drawer
     * shows.
     */
    public void drawerStatusChanged(boolean isDrawerShowing)
    {
        if (!NativeHelper.getInstnace().checkContext(getContext()))
        {
            return;
        }

        iv_menu_home.setAlpha(isDrawerShowing ? .2f : 1f);
        iv_menu_home.setEnabled(!isDrawerShowing);
        iv_menu_vpn.setAlpha(isDrawerShowing ? .2f : 1f);
        iv_menu_vpn.setEnabled(!isDrawerShowing);
        iv_menu_bookmark.setAlpha(isDrawerShowing ? .2f : 1f);
        iv_menu_bookmark.setEnabled(!isDrawerShowing);
        if (PlistHelper.getInstance().getIsTrackerEnabled())
        {
            rl_menu_tracker.setAlpha(!isDrawerShowing ? 1f : .2f);
            rl_menu_tracker.setEnabled(!isDrawerShowing);
            rl_menu_tracker.setClickable(true);
        }else {
            rl_menu_tracker.setAlpha(.5f);
            rl_menu_tracker.setClickable(false);
        }

        Drawable drawable = isDrawerShowing ? ResourceHelper.getInstance().getDrawable(R.drawable.close) : ResourceHelper.getInstance().getDrawable(R.drawable.menu);
        if (drawable != null)
        {
            iv_menu_icon.setImageDrawable(drawable);
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }

    /**
     * Must run after setReferences, because every listener here is attached to a bound view.
     */
    private void setViewListeners()
    {
        urlEditText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Taps are refused until canBeEditNow is set and while the loader shows; focus is
                // dropped so the keyboard does not open over a pending load.
                if (!canBeEditNow || isLoaderVisible())
                {
                    if (urlEditText.hasFocus())
                    {
                        urlEditText.clearFocus();
                    }
                    return;
                }

                if (urlEditText.hasFocus())
                {
                    makeUrlForEditing();
                }else {
                    urlCleaner.setVisibility(View.GONE);
                }
            }
        });
        // Any touch on the page closes the drawer; returning false lets the WebView still handle
        // the touch.
        urlWebView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (v.getId() == R.id.urlWebView)
                {
                    hideDrawer();
                }
                return false;
            }
        });

        // Keeps the scanning view's background until the first video frame is drawn, then removes
        // it.
        scanningVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                mp.setOnInfoListener(new MediaPlayer.OnInfoListener()
                {
                    @Override
                    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra)
                    {
                        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START)
                        {
                            scanningVideo.setBackgroundResource(0);

                            return true;
                        }
                        return false;
                    }
                });
            }
        });

        // The same guard as the click listener: before canBeEditNow, or while loading, gained
        // focus is dropped at once.
        urlEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!canBeEditNow || isLoaderVisible())
                {
                    if (urlEditText.hasFocus())
                    {
                        urlEditText.clearFocus();
                    }
                    return;
                }

                // Any edit of the URL cancels a pending rescan request.
                vtScan = false;

                if (hasFocus)
                {
                    GlobalVariables.getInstnace().isKeyboardShowing = true;
                }
                else
                {
                    // The keyboard flag is cleared only 500 ms after focus is lost, so code that
                    // checks it right after the focus change still sees the keyboard as showing.
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            GlobalVariables.getInstnace().isKeyboardShowing = false;
                        }
                    }, 500);
                }

                // Set before the layout calls, because onUrlFocusChange and hideKeyboard return
                // early while it is true.
                isUrlInEditForm = hasFocus;
                if (!hasFocus)
                {
                    onUrlFocusChange(v);
                }
                else
                {
                    makeUrlForEditing();
                }

            }
        });
        urlEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
                // The clear button shows only for non-empty text in a focused field; clearing the
                // text always hides it.
                if (charSequence.length() > 0)
                {
                    if (urlEditText.hasFocus())
                    {
                        urlCleaner.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    urlCleaner.setVisibility(View.GONE);
                }

            }

            @Override
            public void afterTextChanged(Editable editable)
            {

            }
        });

        // Loads the picked suggestion (the adapter's filtered row) through the omnibar; an empty
        // list ignores the click.
        urlEditText.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l)
            {
                if (mList == null || mList.size() <= 0)
                {
                    return;
                }

                isNavigationPresssed = false;
                omnibarResults(((UrlPojo) adapterView.getItemAtPosition(position)).getUrl());
            }
        });
        // Cancel leaves edit mode without loading: it drops focus, refreshes the bars and restores
        // the tab count that makeUrlForEditing hid.
        btn_cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                vtScan = false;
                setBottomBars((FragmentHome) ParentHomeFragment.this, true);
                urlEditText.clearFocus();
                refreshTabCount();
            }
        });

        // When the home container gains focus with an empty URL field, the last tab's URL is
        // shown.
        home.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus && TextUtils.isEmpty(urlEditText.getText().toString()))
                {
                    showLastUrl();
                }
            }
        });

        // The AppConfig flag picks the scroll behavior: when the bars are not set to show on up
        // and down scrolls, a manual parallax is used on API 23 and newer. Otherwise the
        // observable scroll callbacks slide the whole header.
        if (!AppConfig.Companion.getUpAndDownBarShowing())
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                urlWebView.setOnScrollChangeListener(new View.OnScrollChangeListener()
                {
                    @Override
                    public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY)
                    {
                        Log.e("y", "" + scrollY);
                        Log.e("oldy", "" + oldScrollY);
                        // mScrollY moves only while the header is between fully shown and fully
                        // hidden. Example with a header of 100 px: a scroll from 0 to 30 gives
                        // mScrollY 30, the header at y=-30 and the bar 30 px down. A jump from 30
                        // to 200 overshoots to 200, so it is clamped to 100. Scrolling back from
                        // 200 to 150 makes it 50.
                        if ((mScrollY <= mParallaxImageHeight && scrollY > oldScrollY) ||
                                (mScrollY > 0 && scrollY < oldScrollY))
                        {
                            mScrollY += scrollY - oldScrollY;

                            if (mScrollY > 0 && mScrollY <= mParallaxImageHeight)
                            {
                                header.setY(-mScrollY);
                                view_drawer_bottom.setTranslationY(mScrollY);
                            }
                            else if (scrollY > oldScrollY)
                            {
                                mScrollY = mParallaxImageHeight;
                                header.setY(-(mScrollY));
                                view_drawer_bottom.setTranslationY(mScrollY);
                            }
                            else if (scrollY < oldScrollY)
                            {
                                mScrollY = 0;
                                header.setY(mScrollY);
                                view_drawer_bottom.setTranslationY(mScrollY);
                            }


                        }
                        // Scrolling down removes the container's bottom margin; scrolling up sets
                        // it to -mScrollY, letting the page extend under the sliding bar.
                        if (scrollY > oldScrollY)
                        {
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                            params.setMargins(0, 0, 0, 0);
                            webViewContainer.setLayoutParams(params);
                        }
                        else if (scrollY < oldScrollY)
                        {
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                            params.setMargins(0, 0, 0, -mScrollY);
                            webViewContainer.setLayoutParams(params);
                        }
                    }
                });
            }


        }
        else
        {

            urlWebView.setScrollViewCallbacks(new ObservableScrollViewCallbacks()
            {

                @Override
                public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging)
                {
                    // Right after a rotation the scroll event is caused by the relayout, so the
                    // drawer and keyboard are left alone.
                    if (!GlobalVariables.getInstnace().orientationIsJustChanged)
                    {
                        hideDrawer();
                        hideKeyboard(parentView);
                    }
                    mScrollY = scrollY;
                    int bottomDistance = urlWebView.getBottom() - (urlWebView.getHeight() + urlWebView.getScrollY());
                    isScrollEndPointReached = bottomDistance == 0;
                    if (bottomDistance == 0)
                    {
                        Logger.logE(TAG, "webview:Bottom has been reached");
                    }

                    // Within the first 150 px of the page the bars are re-evaluated on every
                    // scroll, so they can reappear near the top.
                    if (mScrollY < 150)
                    {

                        setBottomBars((FragmentHome) ParentHomeFragment.this, false);
                    }

                }

                @Override
                public void onDownMotionEvent()
                {
                }

                @Override
                public void onUpOrCancelMotionEvent(ScrollState scrollState)
                {
                    // An upward swipe hides the header and drops URL focus; a downward swipe shows
                    // it again. The direction flags set here gate the report bar and tracker
                    // button in setBottomBars.
                    if (scrollState == ScrollState.UP)
                    {

                        if (urlHeaderShowing)
                        {
                            hideUrlHeader();
                        }
                        if (urlEditText.hasFocus())
                        {
                            urlEditText.clearFocus();
                        }

                        isUpScrolling = true;
                        downScroll = false;


                    }
                    else if (scrollState == ScrollState.DOWN)
                    {

                        if (!urlHeaderShowing)
                        {
                            showHeader();
                        }
                        isUpScrolling = false;
                        downScroll = true;


                    }
                    setBottomBars((FragmentHome) ParentHomeFragment.this, false);

                }
            });

        }


    }


    /**
     * Restores the report state that omnibarResults parked in GlobalVariables, so the page keeps
     * its report while its URL is edited. The parked tracker list is cloned into the helper and
     * then released. After 500 ms the field is focused, the keyboard shown and the keyword placed
     * with the cursor at its end.
     */
    protected void onClickSearchUrl(final String keyword)
    {
        isReportAvailable = GlobalVariables.getInstnace().tempIsReportAvailable;
        isTrackerReportAvailable = GlobalVariables.getInstnace().tempIsTrackerAvailable;

        if (GlobalVariables.getInstnace().tempSafetyResult != null)
        {
            try
            {
                // If cloning is refused, the shared object itself is kept, so later changes to
                // either copy affect both.
                currentSafetyResult = GlobalVariables.getInstnace().tempSafetyResult.clone();
            }
            catch (CloneNotSupportedException e)
            {
                e.printStackTrace();
                currentSafetyResult = GlobalVariables.getInstnace().tempSafetyResult;
            }
        }

        if (GlobalVariables.getInstnace().tempTrackerFoundList != null)
        {
            if (trackerHelper != null)
            {
                trackerHelper.makeCloneOf(GlobalVariables.getInstnace().tempTrackerFoundList);
            }
        }

        GlobalVariables.getInstnace().tempTrackerFoundList = null;
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                urlEditText.requestFocus();
                NativeHelper.getInstnace().showKeyBoard(getActivity());
                setUrlEditText(keyword, true);
                urlEditText.setSelection(TextUtils.isEmpty(keyword) ? 0 : keyword.length());
            }
        }, 500);

    }

    public String getCurrentUrl()
    {
        return urlWebView != null ? urlWebView.getUrl() : "";
    }

    /**
     * Re-syncs the header to the WebView: it makes this the current home fragment, then refreshes
     * the tab count, bookmark state, theme, URL text, VPN icon and home icon. The home icon lights
     * only when the URL text equals the saved home page exactly.
     */
    private void defaultToRefreshScreen()
    {

        GlobalVariables.getInstnace().currentHomeFragment = (FragmentHome) this;
        refreshTabCount();
        if (isTrackerReportAvailable && !TextUtils.isEmpty(urlWebView.getUrl()) && !urlWebView.getUrl().equals("about:blank"))
        {
            hintVisibility();
        }
        setBookMark(ifBookMark());
        setTheme();

        setUrlEditText(urlWebView.getUrl(), false);
        setVpnIcon();
        setHomeIcon(urlEditText != null && urlEditText.getText().toString().trim().length() > 0 && urlEditText.getText().toString().equals(UserPref.getInstance().getHomePage()));
    }

    /**
     * Bars are recomputed after state restore because visibility flags such as downScroll may have
     * changed.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);
        setBottomBars((FragmentHome) this, true);
    }

    /**
     * If a safety request started before the view existed is still running a second later, the
     * loader is shown for it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        if (getView() != null)
        {
            container = (ViewGroup) getView().findViewById(R.id.rl_container);
        }
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (isSafetyResultFetching)
                {
                    showLoader();
                }
            }
        }, 1000);

    }

    /**
     * Always refreshes the header. On a recreated view, unless HomeActivity asked for a reload, it
     * only refreshes the bars; otherwise it applies the defaults and lets the subclass pick the
     * first URL, then marks both flags done so this runs once.
     */
    private void setData()
    {
        defaultToRefreshScreen();
        if (isDefaultDataLoaded && !GlobalVariables.getInstnace().isHomeActivityCalled)
        {
            setBottomBars((FragmentHome) this, true);
            return;
        }
        setDefaults();
        defaultLoading();
        isDefaultDataLoaded = true;
        GlobalVariables.getInstnace().isHomeActivityCalled = false;
    }


    /**
     * Reads the header and bottom bar sizes from resources, slides the WebView down by the header
     * height over 250 ms, and reserves the bottom bar's height as the container's bottom margin.
     */
    private void setDefaultHeaderPosition()
    {
        mParallaxImageHeight = getResources().getDimensionPixelSize(R.dimen._50sdp);

        drawerBottomBarHeight = DisplayHelper.getInstance().getDrawerBottomBar(getContext());
        mToolbarHeight = getResources().getDimensionPixelSize(R.dimen._20sdp);
        AnimationHelper.getInstance().buildAnimationSet(getActivity(), 250, AnimationHelper.getInstance().buildAnimation(urlWebView, 0, mParallaxImageHeight)).start();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(0, 0, 0, drawerBottomBarHeight);
        webViewContainer.setLayoutParams(params);

    }

    /**
     * Order matters: urlDataSet needs the header bound for the dropdown anchor, and startCookie
     * passes the configured WebView to the third-party cookie setting.
     */
    private void setDefaults()
    {
        urlDataSet();
        defaultUrlLayout();
        setupWebView();
        setDefaultHeaderPosition();
        startCookie();
        showOptionalMsg();
        GoogleTrackers.Companion.setSBrowser();
    }

    /**
     * The tracker count badge shows only while tracker detection is turned on in the user's
     * preferences.
     */
    private void setTrackerVisibility()
    {
        tvTrackerCount.setVisibility(UserPref.getInstance().getTracker() ? View.VISIBLE : View.GONE);
    }

    /**
     * While the URL is being edited the edit layout is kept; otherwise the field sits between the
     * navigation controls and the VPN icon.
     */
    private void defaultUrlLayout()
    {
        Logger.logE(TAG, "defaultUrlLayout");
        if (isUrlInEditForm)
        {
            return;
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.START_OF, R.id.iv_vpn);
        params.addRule(RelativeLayout.END_OF, R.id.webViewControls);
        params.setMargins(0, 15, 15, 15);
        ll_urlview.setLayoutParams(params);
    }

    protected void defaultUrlLoading(String backWardUrl, boolean isfinishing, boolean loadWebview)
    {
        if (isfinishing)
        {
            if (!TextUtils.isEmpty(backWardUrl))
            {
                currentUrl = backWardUrl;
            }
            else
            {
                setUrlEditText("", false);
            }
        }
        else
        {
            if (!TextUtils.isEmpty(backWardUrl))
            {
                if (backWardUrl.equalsIgnoreCase("about:blank"))
                {
                    id = null;
                    // Home page fallback used throughout: the user's home page, else the plist
                    // default, else about:blank.
                    currentUrl = !TextUtils.isEmpty(UserPref.getInstance().getHomePage()) ? UserPref.getInstance().getHomePage() : (!TextUtils.isEmpty(PlistHelper.getInstance().getHomePage()) ? PlistHelper.getInstance().getHomePage() : "about:blank");

                }
                else
                {
                    currentUrl = backWardUrl;
                }
            }
            else if (!TextUtils.isEmpty(GlobalVariables.getInstnace().lastDirectUrl))
            {
                id = null;
                currentUrl = GlobalVariables.getInstnace().lastDirectUrl;
                GlobalVariables.getInstnace().lastDirectUrl = "";
                // Recording the consumed URL keeps onResume from loading the same direct URL
                // again.
                GlobalVariables.getInstnace().lastDirectConsumedUrl = currentUrl;
            }
            else
            {

                // The tab list is reversed so the newest row comes first; its private flag, id and
                // URL are restored, and newTab is cleared so no duplicate row is created.
                List<tabhistory> list = DbHelper.getInstnace().getTabList();
                Collections.reverse(list);
                if (list.size() > 0)
                {
                    tabhistory tabHistory = list.get(0);
                    id = tabHistory.getId();
                    currentUrl = tabHistory.getUrl();
                    isPrivate = (tabHistory.getType() != null && tabHistory.getType().equalsIgnoreCase("PRIVATE") ? true : false);
                    newTab = false;
                    if (TextUtils.isEmpty(currentUrl))
                    {
                        if (!TextUtils.isEmpty(UserPref.getInstance().getHomePage()))
                        {
                            currentUrl = UserPref.getInstance().getHomePage();
                        }
                        else if (!TextUtils.isEmpty(PlistHelper.getInstance().getHomePage()))
                        {
                            currentUrl = PlistHelper.getInstance().getHomePage();
                        }
                    }


                }
                else
                {
                    id = null;
                    currentUrl = !TextUtils.isEmpty(UserPref.getInstance().getHomePage()) ? UserPref.getInstance().getHomePage() : (!TextUtils.isEmpty(PlistHelper.getInstance().getHomePage()) ? PlistHelper.getInstance().getHomePage() : "about:blank");
                }
            }


        }

        // Both buttons are disabled until doUpdateVisitedHistory recomputes the history for the
        // new page.
        setBackForwordClick(false, false);
        isNavigationPresssed = false;
        omnibarResults(currentUrl);

        defaultToRefreshScreen();
    }


    private String getUrlAtIndex(int index)
    {
        try
        {
            List<tabhistory> list = AnalyticsApplication.daoSession.getTabhistoryDao().loadAll();
            if (list.size() > index)
            {
                Collections.reverse(list);
                return list.get(index).getUrl();
            }
        }
        catch (Exception e)
        {

        }
        return "";
    }


    /**
     * Both name pairs receive the same singletons, so whichever branch runs, one sync manager is
     * started and cookies are accepted. On API 21 and newer, third-party cookies are allowed for
     * this WebView.
     */
    private void startCookie()
    {
        CookieSyncManager.createInstance(getActivity());
        privateCookie = CookieSyncManager.getInstance();
        normalCookie = CookieSyncManager.getInstance();
        privateCookieManager = CookieManager.getInstance();
        normalCookieManager = CookieManager.getInstance();
        if (isPrivate)
        {
            privateCookie.startSync();
            privateCookieManager.setAcceptCookie(true);
        }
        else
        {
            normalCookie.startSync();
            normalCookieManager.setAcceptCookie(true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            privateCookieManager.setAcceptThirdPartyCookies(urlWebView, true);
            normalCookieManager.setAcceptThirdPartyCookies(urlWebView, true);
        }


    }


    /**
     * Loads every tab row to count them, so the cost grows with the number of saved tabs.
     */
    private int getTabsCount()
    {
        List<tabhistory> list = AnalyticsApplication.daoSession.getTabhistoryDao().loadAll();
        return list.size();
    }

    /**
     * The message joins two strings around the plist's maximum tab count.
     */
    private void showTabOverSizeDialog()
    {
        String msg = getString(R.string.tab_oversize_message_1) + " " + PlistHelper.getInstance().getMaxTabCount() + " " + getString(R.string.tab_oversize_message_2);
        new AppEndDialogueBuilder(getActivity()).setMessage(msg).show();
    }

    /**
     * Shows the URL of the last row loadAll returns, but only for a tab that already exists; new
     * tabs keep an empty field.
     */
    private void showLastUrl()
    {
        List<tabhistory> list = AnalyticsApplication.daoSession.getTabhistoryDao().loadAll();
        if (list != null && list.size() > 0 && !newTab)
        {
            Collections.reverse(list);
            setUrlEditText(list.get(0).getUrl(), false);

        }
    }


    /**
     * While the VPN is active the icon shows the flag returned by InitializeVpn; in every other
     * case, including a missing VPN application instance, it shows the off icon.
     */
    public void setVpnIcon()
    {
        if (TalretorVPNApplication.getInstance() != null)
        {
            if (VpnUtil.isVpnActive(TalretorVPNApplication.getInstance().getApplicationContext()))
            {
                iv_vpn.setImageDrawable(InitializeVpn.getInstance().getFlag(getActivity()));
                return;
            }
        }

        iv_vpn.setImageDrawable(ResourceHelper.getInstance().getDrawable(R.drawable.tab_vpn_off));


    }


    /**
     * Marks the first tracker hint as seen, so hintVisibility can hide it.
     */
    private void onClickTrackHint()
    {
        UserPref.getInstance().setFirstTrackerHintVisibility(true);
        hintVisibility();
    }

    /**
     * Blank pages are refused with a toast. With a purchase or scans left, the user is asked to
     * confirm a rescan; otherwise the upgrade prompt is shown.
     */
    private void reSacanURL()
    {
        String url = getCurrentUrl();
        if (TextUtils.isEmpty(url) || url.equalsIgnoreCase("about:blank"))
        {
            Toast.makeText(getContext(), getString(R.string.please_enter_valid_url), Toast.LENGTH_SHORT).show();
            return;
        }

        if (UserPref.getInstance().getSafeSearchPurchase() || NativeHelper.getInstnace().getScanRemain() > 0)
        {
            showVirusCheckAlertDialog();
        }
        else if (NativeHelper.getInstnace().getScanRemain() <= 0)
        {
            showAlertForceUpgrade();
        }

        else
        {
            showAlertForceUpgrade();
        }
    }

    /**
     * With safe scan turned off, the user is first offered to turn it on, and the rescan continues
     * only from that callback.
     */
    public void onVirusScanClick()
    {

        GoogleTrackers.Companion.setEVirus_Scan_Button();
        if (!UserPref.getInstance().getSafeScanEnabled())
        {
            TipScreenHelper.getDefaultSafeScanAlert(getContext(), new TipScreenHelper.SafeScanTurnOnLisnter()
            {
                @Override
                public void onSafeScanTurnOn()
                {
                    reSacanURL();
                }
            });


        }
        else
        {
            reSacanURL();
        }


    }

    /**
     * Refuses while no URL is loaded yet. In a private tab an existing bookmark is removed
     * directly, but adding one asks for confirmation first; normal tabs toggle at once.
     */
    public void onBookmarkPage()
    {

        GoogleTrackers.Companion.setEBookmark_Button();

        if (TextUtils.isEmpty(getCurrentUrl()))
        {
            Toast.makeText(getContext(), getString(R.string.please_wait_while_page_is_loading), Toast.LENGTH_SHORT).show();
            return;
        }

        if (isPrivate)
        {
            if (isCurrenPageBookMarked())
            {
                DbHelper.getInstnace().deleteBookMark(GlobalVariables.getInstnace().currentHomeFragment.getCurrentUrl());
                Toast.makeText(getContext(), getString(R.string.bookmark_deleted_successfully), Toast.LENGTH_SHORT).show();
                setBookMark(false);
            }
            else
            {
                showBookmarkWithPriavteTabDialog();
            }

        }
        else
        {
            checkToAddOrDelBookMark();
        }

    }

    /**
     * The bookmark icon's tag, set by setBookMark, decides between deleting and adding; the URL
     * comes from the current home fragment registered in GlobalVariables.
     */
    private void checkToAddOrDelBookMark()
    {
        if (isCurrenPageBookMarked())
        {
            DbHelper.getInstnace().deleteBookMark(GlobalVariables.getInstnace().currentHomeFragment.getCurrentUrl());
            Toast.makeText(getContext(), getString(R.string.bookmark_deleted_successfully), Toast.LENGTH_SHORT).show();
            setBookMark(false);
        }
        else
        {
            DbHelper.getInstnace().createBookMark(GlobalVariables.getInstnace().currentHomeFragment.getCurrentUrl());
            Toast.makeText(getContext(), getString(R.string.bookmark_added_successfully), Toast.LENGTH_SHORT).show();
            setBookMark(true);
        }
    }

    /**
     * The confirmed bookmark stores that fragment's currentUrl field rather than the WebView's
     * URL.
     */
    private void showBookmarkWithPriavteTabDialog()
    {
        new AppEndDialogueBuilder(getContext())
                .setMessage(getString(R.string.you_are_in_a_private_tab_Are_you_sure_that_you_want_to_save_this_bookmark))
                .setPositiveButton(getString(R.string.alert_yes))
                .setNegativeButton(getString(R.string.alert_no))
                .setDialogClickListener(new AppEndDialogueBuilder.PositiveClickListener()
                {
                    @Override
                    public void onPositivClick()
                    {
                        DbHelper.getInstnace().createBookMark(GlobalVariables.getInstnace().currentHomeFragment.currentUrl);
                        Toast.makeText(getContext(), getString(R.string.bookmark_added_successfully), Toast.LENGTH_SHORT).show();
                        setBookMark(true);
                    }
                })
                .show();
    }

    /**
     * Besides the icon, the boolean is stored as the view's tag so isCurrenPageBookMarked can read
     * the state back without a database query.
     */
    @Override
    public void setBookMark(boolean success)
    {
        if (!NativeHelper.getInstnace().checkContext(getContext()))
        {
            return;
        }


        Drawable drawable = ResourceHelper.getInstance().getDrawable(R.drawable.tab_bookmark_off_1);
        if (success)
        {
            iv_menu_bookmark.setImageDrawable(drawable);
            iv_menu_bookmark.setTag(true);
        }
        else
        {
            drawable = ResourceHelper.getInstance().getDrawable(R.drawable.tab_bookmark_off);
            iv_menu_bookmark.setImageDrawable(drawable);
            iv_menu_bookmark.setTag(false);
        }


    }

    /**
     * Treats a missing tag as not bookmarked.
     */
    private boolean isCurrenPageBookMarked()
    {
        return iv_menu_bookmark.getTag() != null && iv_menu_bookmark.getTag().equals(true);
    }

    private void trackDebugSubscriptionRenewal()
    {
        if (!BuildConfig.IsDebuging)
        {
            return;
        }
        if (!TrafficController.getInstance(getContext()).isRegistered())
        {
            return;
        }
        KochavaTracking.getInstance().trackSubsRenew("talretor_vpn_monthly_single_device");
    }

    /**
     * Only pages whose URL passes Patterns.WEB_URL count. Without a saved home page the user is
     * asked to use the current one; otherwise the saved home page is loaded.
     */
    public void onHomeclick()
    {
        GoogleTrackers.Companion.setEHomeButton();
        String url = getCurrentUrl();
        if (TextUtils.isEmpty(url) || !Patterns.WEB_URL.matcher(url).matches())
        {
            Toast.makeText(getContext(), getResources().getString(R.string.please_enter_valid_url), Toast.LENGTH_SHORT).show();
            return;
        }

        final String currentURL = url;
        if (TextUtils.isEmpty(UserPref.getInstance().getHomePage()))
        {
            setHomePageDialog(currentURL);
        }
        else
        {
            isNavigationPresssed = false;
            omnibarResults(UserPref.getInstance().getHomePage());
        }


    }

    /**
     * The URL is captured before the dialog shows, so it is saved even if the page changes while
     * the dialog is open.
     */
    private void setHomePageDialog(final String currentURL)
    {
        new AppEndDialogueBuilder(getActivity()).setMessage(getString(R.string.use_current_page_as_home))
                .setPositiveButton(getString(R.string.alert_ok))
                .setNegativeButton(getString(R.string.alert_cancel))
                .setDialogClickListener(new AppEndDialogueBuilder.PositiveClickListener()
                {
                    @Override
                    public void onPositivClick()
                    {
                        UserPref.getInstance().setHomePage(currentURL);
                        Toast.makeText(getContext(), getString(R.string.home_page_add_successfully), Toast.LENGTH_SHORT).show();
                        setHomeIcon(true);
                    }
                }).show();
    }

    /**
     * Shown at most once until the user taps upgrade. The message depends on whether the traffic
     * controller reports the user as registered.
     */
    public void showUpgradeBarIfRequired()
    {
        if (upgradeDialogShowed)
        {
            return;
        }
        upgradeDialogShowed = true;
        final Context context = getContext();
        String msg = TrafficController.getInstance(context).isRegistered() ? getString(R.string.traffic_limit_bound_message) : getString(R.string.traffic_limit_bound_message_register);
        new AppEndDialogueBuilder(getContext())
                .setMessage(msg)
                .setPositiveButton(getString(R.string.upgrade_small))
                .setNegativeButton(getString(R.string.alert_cancel))
                .setDialogClickListener(new AppEndDialogueBuilder.PositiveClickListener()
                {
                    @Override
                    public void onPositivClick()
                    {
                        upgradeDialogShowed = false;
                        startActivity(new Intent(getActivity(), UpgradeVpnActivity.class));
                    }
                }).show();
    }

    /**
     * Every click except the settings button closes the drawer, and every click except the URL
     * clear button hides the keyboard, so clearing the URL keeps typing possible.
     */
    private void handleClick(View view)
    {
        if (view.getId() != R.id.iv_settings)
        {
            hideDrawer();
        }

        if (view.getId() != R.id.img_clear_url)
        {
            hideKeyboard(view);
        }


        switch (view.getId())
        {
            case R.id.backButtonUrl:
                getActivity().onBackPressed();
                break;

            case R.id.backButton:
                showWebview();
                onClickBack();
                break;

            case R.id.tracker_hint_layout:
                onClickTrackHint();
                break;

            case R.id.iv_connection:
                onVirusScanClick();
                break;

            case R.id.iv_bookmark:
                onBookmarkPage();
                break;

            case R.id.iv_home:
                onHomeclick();
                break;

            case R.id.iv_refresh:
                onReloadClick();
                break;

            case R.id.forwardButton:
                showWebview();
                onClickForward();
                break;

            case R.id.iv_settings:
                toggleSettings(view);
                break;

            case R.id.img_clear_url:

                setUrlEditText("", true);
                break;

            case R.id.iv_tabsopened:
                onClickTabs();
                break;

            case R.id.iv_vpn:
                onClickVPN();
                break;
            case R.id.rl_tracker:
                onClickTrackerFab();
                break;


        }


    }

    /**
     * With tracker detection on, it opens the list of trackers found, or shows a toast when there
     * are none. With it off, and a disable message configured, it offers to turn detection on,
     * then shows the badge and reloads so the page is scanned.
     */
    public void onClickTrackerFab()
    {
        GoogleTrackers.Companion.setSTrackers();

        if (UserPref.getInstance().getTracker())
        {
            ArrayList<TrackerFoundModel> trakerlist = null;

            if (trackerHelper != null)
            {
                trakerlist = trackerHelper.getTrackerList();

            }

            if (trakerlist == null || trakerlist.size() == 0)
            {
                showToast(R.string.no_tracker_found);
                return;
            }
            showTrackerList(trakerlist);

        }
        else
        {
            if (!TextUtils.isEmpty(PlistHelper.getInstance().getTrackerDisableMessage()))
            {
                TrackerHelper.getDefaultTrackerAlert(getContext(), new TrackerHelper.TrackerTurnOnListener()
                {
                    @Override
                    public void onTurnOn()
                    {
                        setTrackerVisibility();
                        onReloadClick();
                    }
                });
            }
        }
    }

    @Override
    public void onClick(View view)
    {

        handleClick(view);

    }

    /**
     * Stops the loading page first, so it does not keep loading under the tracker list fragment.
     */
    private void showTrackerList(ArrayList<TrackerFoundModel> list)
    {
        stopProgressBar();
        String name = FragmentTrackerList.class.getSimpleName();
        FragmentTrackerList fragment = (FragmentTrackerList) newInstance("Trackers", false, "DKEY_Tracker_Fragemnt");
        fragment.setFragmentData(list);
        changeFragment(fragment, true, name, name);
    }


    /**
     * Returns true when the saved tab count has reached or passed the plist maximum, and false
     * when that maximum cannot be parsed. Example: maximum "10" with 10 tabs returns true, and
     * callers show the over-size dialog instead of opening another page.
     */
    private boolean isTabSizeUnderLimit()
    {
        try
        {
            return getTabsCount() >= Integer.parseInt(PlistHelper.getInstance().getMaxTabCount());

        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Always makes the count and the tabs icon visible, undoing makeUrlForEditing, which hides
     * them.
     */
    private void refreshTabCount()
    {
        int tabcount = getTabsCount();
        txt_tabCount.setText(tabcount == 0 ? "0" : tabcount + "");

        txt_tabCount.setVisibility(View.VISIBLE);
        iv_tabsopened.setVisibility(View.VISIBLE);
    }

    @Override
    public void receivedBroadcast()
    {
        manageAppPurchaseUI();
    }

    private void manageAppPurchaseUI()
    {
        List<String> additionalSkuList = new ArrayList<>();
        additionalSkuList.add(getResources().getString(R.string.app_purchase_key_monthly));
        additionalSkuList.add(getResources().getString(R.string.app_purchase_key_yearly));
    }

    /**
     * Runs on every return to the screen. It registers with EventBus and the VPN byte counter,
     * re-applies the progress color, consumes any URL handed over by another screen, and
     * re-enables URL editing after one second. It reloads when a global flag asks for it and loads
     * a direct URL not yet consumed.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        displayHeight = ((HomeActivity) getActivity()).displayHeight;
        ScreenNavigation.getInstance().saveLastScreen(this);
        TipScreenHelper.getInstance().setTipScreen(this, parentView);
        if (!EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().register(this);
        }
        // Registered on every resume and removed on pause; updateByteCount then checks the VPN
        // traffic limit.
        VpnStatus.addByteCountListener(this);

        setProgressbarColor(UserPref.getInstance().getSafeScanEnabled());
        GlobalVariables.getInstnace().currentFragmentTag = getFragmentTag();
        setSearchedUrl();
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                canBeEditNow = true;
            }
        }, 1000);

        setVpnIcon();
        setTrackerVisibility();

        if (GlobalVariables.getInstnace().shouldPageReload)
        {
            onReloadClick();
        }
        if (!TextUtils.isEmpty(GlobalVariables.getInstnace().lastDirectUrl) && !GlobalVariables.getInstnace().lastDirectUrl.equals(GlobalVariables.getInstnace().lastDirectConsumedUrl))
        {
            defaultLoading();
        }
    }

    /**
     * Shows a progress bar until the status server answers. With end_app set, the browser area and
     * tips are hidden, the end panel shown, auto-connect disabled, and a message shown without
     * buttons. Otherwise the message gets an OK button. The done flag is cleared only on success,
     * so a failed check runs again the next time the view is created.
     */
    private void checkAppStatus()
    {
        showProggessBar();
        NetworkManager.getInstance(getContext()).checkAppStatus(getContext(), new NetworkResultListener()
        {
            @Override
            public void executeOnSuccess(final JSONObject response)
            {
                UserPref.getInstance().setShowAppEndInfo(false);
                hideProggessBar();
                Log.d("", "");
                final AppEndDialogueBuilder alertDialog = new AppEndDialogueBuilder(getContext());

                try
                {
                    if (response.getBoolean("end_app"))
                    {
                        parentView.findViewById(R.id.rl_app_end).setVisibility(View.VISIBLE);
                        parentView.findViewById(R.id.rl_container).setVisibility(View.GONE);
                        parentView.findViewById(R.id.ll_tip_container).setVisibility(View.GONE);
                        UserPref.getInstance().setAutoConnect(false);
                        alertDialog.setMessage(response.getString("message")).showWithoutNavBtn();
                    }
                    else
                    {
                        alertDialog.setMessage(response.getString("message"))
                                .setCancelable(false)
                                .setPositiveButton(getContext().getString(R.string.alert_ok))
                                .setDialogClickListener(new AppEndDialogueBuilder.PositiveClickListener()
                                {
                                    @Override
                                    public void onPositivClick()
                                    {
                                        try
                                        {
                                            if (response.getBoolean("end_app"))
                                            {
                                                return;
                                            }
                                            alertDialog.dismiss();
                                        }
                                        catch (JSONException e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                }).show();
                    }

                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

            }

            @Override
            public void executeOnError(VolleyError e)
            {
                hideProggessBar();
                // On a network error auto-connect is also disabled and the error text itself is
                // shown as the message.
                UserPref.getInstance().setAutoConnect(false);
                new AppEndDialogueBuilder(getContext()).setMessage(NativeHelper.getInstnace().getVolleyErrorMsg(e)).showWithoutNavBtn();

            }
        });


    }

    /**
     * Picks up a bundle another screen left in the change carrier; loadSearchResult uses code 207
     * to pass a search hit's display URL. The carrier is cleared afterwards so the URL loads only
     * once.
     */
    private void setSearchedUrl()
    {

        Bundle bundle = getChangeCarrier();
        if (bundle != null)
        {
            // 207: a url handed over to be loaded through the omnibar
            if (bundle.containsKey("BKEY_REDIRECTED_FUNCTION") && bundle.getInt("BKEY_REDIRECTED_FUNCTION") == 207)
            {
                isNavigationPresssed = false;
                omnibarResults(bundle.getString("BKEY_NEW_REDIRECT_URL"));
                newTab = false;
            }
            setChangeCarrier(null);
        }
    }

    /**
     * Picks and loads the first URL of the tab; setData calls it once, and onResume calls it again
     * when a new direct URL arrives.
     */
    protected abstract void defaultLoading();

    private void showLoader()
    {
        finzenLoaderVisibility(View.VISIBLE, (FragmentHome) this);

    }

    /**
     * Keeps the loader while a safety request is still running; getSafetyReport clears the
     * fetching flag before calling this, so its own dismissal goes through.
     */
    private void dismissLoader()
    {
        if (isSafetyResultFetching)
        {
            return;
        }
        finzenLoaderVisibility(View.GONE, null);

    }

    /**
     * Paints the window's decor view white; any failure, including running out of memory, only
     * triggers a garbage collection hint.
     */
    private void setBackgroundImage()
    {
        if (NativeHelper.getInstnace().checkActivity(getActivity()))
        {
            try
            {
                getActivity().getWindow().getDecorView().setBackgroundColor(ResourceHelper.getInstance().getColor(R.color.white));
            }
            catch (OutOfMemoryError | Exception e)
            {
                System.gc();
            }
        }
    }

    @Override
    public void onRefresh()
    {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.action_settings)
        {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Enables JavaScript, DOM storage, pinch zoom without on-screen buttons, automatic popup
     * windows and media playback without a user gesture. With private browsing on in the
     * preferences, cookies, saved form data, saved passwords and caching are turned off.
     */
    public void setupWebView()
    {
        urlWebView.getSettings().setJavaScriptEnabled(true);
        urlWebView.getSettings().setDomStorageEnabled(true);
        urlWebView.getSettings().setBuiltInZoomControls(true);
        urlWebView.getSettings().setDisplayZoomControls(false);

        urlWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        urlWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        urlWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        urlWebView.getSettings().setSupportZoom(true);
        // Every page receives this fixed mobile user-agent string instead of the WebView default.
        urlWebView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 4.4; Nexus 5 Build/_BuildID_) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/30.0.0.0 Mobile Safari/537.36");

        if (UserPref.getInstance().getPrivateBrowsing())
        {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(false);

            urlWebView.getSettings().setSaveFormData(false);
            urlWebView.getSettings().setSavePassword(false);
            urlWebView.getSettings().setAppCacheEnabled(false);
            urlWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        }

        // A long press on anything with an extra, such as a link or image URL, opens the
        // copy/open-in-new-tab dialog; the event is always consumed, so the WebView's own
        // long-press handling never runs.
        urlWebView.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                WebView.HitTestResult result = urlWebView.getHitTestResult();
                if (result == null)
                {
                    return true;
                }
                String longClickUrl = result.getExtra();
                if (longClickUrl == null || longClickUrl.isEmpty())
                {
                    return true;
                }

                showNewTabCustomDialog(longClickUrl);
                return true;
            }
        });
        urlWebView.setLongClickable(true);

        // Called last so the WebViewClient, download listener and chrome client are installed over
        // the settings above.
        resetWebView();
    }

    /**
     * Dialog titled with the pressed link; one action copies it to the clipboard and the other
     * hands it to openUrl to open in a new tab. Touches outside do not close it.
     */
    private void showNewTabCustomDialog(final String longClickUrl)
    {

        final Dialog HomeDialog = new Dialog(getActivity());
        HomeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        HomeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        HomeDialog.setContentView(R.layout.layout_home_alert_dialog);
        HomeDialog.setCanceledOnTouchOutside(false);

        TextView cancel = (TextView) HomeDialog.findViewById(R.id.btncancel);
        cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {

                HomeDialog.dismiss();
            }
        });
        TextView clearDialogTitle = (TextView) HomeDialog.findViewById(R.id.txt_dialg_title);
        clearDialogTitle.setText(longClickUrl);

        TextView params = (TextView) HomeDialog.findViewById(R.id.txt_dialog_clear_home);
        params.setText(getResources().getString(R.string.copy_link_url));
        params.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                copyUrlToClipBoard(longClickUrl);
                HomeDialog.dismiss();
            }
        });

        TextView updateParam = (TextView) HomeDialog.findViewById(R.id.txt_dialog_use_home);
        updateParam.setText(getResources().getString(R.string.open_in_ew_tab));
        updateParam.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {

                openUrl("", longClickUrl, false, null);
                HomeDialog.dismiss();
            }
        });


        HomeDialog.show();
    }

    /**
     * Below API 11 the older text clipboard is used; newer releases store a ClipData whose label
     * is a string resource.
     */
    private void copyUrlToClipBoard(String longClickUrl)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(longClickUrl);
        }
        else
        {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(getString(R.string.copied_text), longClickUrl);
            clipboard.setPrimaryClip(clip);
        }
    }

    /**
     * A context menu is built only for link hits; any other press shows a toast instead.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        WebView.HitTestResult hitTestResult = null;
        if ((WebView) v != null)
        {
            hitTestResult = urlWebView.getHitTestResult();
        }
        MenuItem.OnMenuItemClickListener handler = new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                return true;
            }
        };

        if (hitTestResult != null && (hitTestResult.getType() == WebView.HitTestResult.ANCHOR_TYPE || hitTestResult.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE))
        {


            menu.setHeaderTitle(hitTestResult.getExtra());
            menu.add(0, 0, 0, getString(R.string.open_in_new_tab)).setOnMenuItemClickListener(handler);
            menu.add(0, 1, 0, "Copy Link URL").setOnMenuItemClickListener(handler);
            menu.add(0, 2, 0, "Cancel").setOnMenuItemClickListener(handler);

        }
        else
        {
            showToast("Please try again later!");
        }
    }


    /**
     * Installs a fresh UrlOverrideWebViewClient, so every navigation goes through the safety
     * logic, and resets the history index high-water mark.
     */
    public void resetWebView()
    {
        reportIndex = -1;

        urlWebView.setWebViewClient(new UrlOverrideWebViewClient());
        urlWebView.getSettings().setJavaScriptEnabled(true);
        // The URL and guessed file name are stored in GlobalVariables before the permission check,
        // so the download can presumably resume once the write permission is granted.
        urlWebView.setDownloadListener(new DownloadListener()
        {
            @Override
            public void onDownloadStart(String downloadURL, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength)
            {

                GlobalVariables.getInstnace().downloadURL = downloadURL;
                GlobalVariables.getInstnace().downloadfileName = URLUtil.guessFileName(downloadURL, contentDisposition, mimetype);
                if (isStoragePermissionGranted())
                {
                    DownloadHelper.getInstance().downloadFile(getActivity(), userAgent, GlobalVariables.getInstnace().downloadURL, GlobalVariables.getInstnace().downloadfileName);

                }
                else
                {
                    if (!NativeHelper.getInstnace().checkActivity(getActivity()))
                    {
                        return;
                    }
                    PermissionUtil.askFileWritePermission(getActivity());
                }

            }
        });

        setWebChromeClient(parentView);
    }

    /**
     * WebVideoHelper builds the chrome client and sends its events to the listener below, which
     * handles new windows, progress, full screen and file choosers.
     */
    private void setWebChromeClient(View myView)
    {
        videoHelpder = WebVideoHelper.getInstnace().initWebVideo(this, myView, webViewContainer, urlWebView, new WebVideoHelper.WebChromeListener()
        {
            @Override
            public void onCreateWindow(WebView view, boolean isDialog, boolean userGesture, Message resultMsg)
            {
                // A page asking for a new window is refused with a dialog once the tab limit is
                // reached; otherwise the target URL is read from the message's bundle and loaded
                // in this same WebView through the omnibar.
                if (isTabSizeUnderLimit())
                {
                    showTabOverSizeDialog();
                }
                else
                {
                    urlWebView.setWebViewClient(new UrlOverrideWebViewClient());
                    urlWebView.requestFocusNodeHref(resultMsg);
                    Bundle bundle = resultMsg.getData();
                    String url = bundle.getString("url");
                    isNavigationPresssed = false;
                    omnibarResults(url);
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress)
            {
                // Both progress bars track the page load and hide at 100%; only one is on screen
                // at a time, depending on whether the header is shown.
                if (progressbar1 != null)
                {
                    progressbar1.setProgress(newProgress);
                    if (newProgress == 100)
                    {
                        progressbar1.setVisibility(View.GONE);
                    }
                    else
                    {
                        progressbar1.setVisibility(View.VISIBLE);
                    }
                }

                if (progressbar2 != null)
                {
                    progressbar2.setProgress(newProgress);
                    if (newProgress == 100)
                    {
                        progressbar2.setVisibility(View.GONE);
                    }
                    else
                    {
                        progressbar2.setVisibility(View.VISIBLE);
                    }
                }

            }

            @Override
            public void onExitFullScreen()
            {
                header.setVisibility(View.VISIBLE);
                view_drawer_bottom.setVisibility(View.VISIBLE);

            }

            // Full-screen video hides the header, the report bar in HomeActivity and the bottom
            // menu; onExitFullScreen shows only the header and bottom menu again.
            @Override
            public void onFullScreen()
            {
                header.setVisibility(View.GONE);
                if (NativeHelper.getInstnace().checkActivity(getActivity()))
                {
                    ((HomeActivity) getActivity()).onClickReportBarAway();
                }
                view_drawer_bottom.setVisibility(View.GONE);
            }

            // A still-pending callback is answered with null before being replaced, because the
            // WebView waits for every callback to be answered.
            @Override
            public void filechooserPre(ValueCallback<Uri> pathCallback)
            {
                if (mFilePathCallbackPre != null)
                {
                    mFilePathCallbackPre.onReceiveValue(null);
                    mFilePathCallbackPre = null;
                }
                mFilePathCallbackPre = pathCallback;
            }

            @Override
            public void filechooser(ValueCallback<Uri[]> valueCallback)
            {
                if (mFilePathCallback != null)
                {
                    mFilePathCallback.onReceiveValue(null);
                    mFilePathCallback = null;
                }
                mFilePathCallback = valueCallback;
            }
        });
        urlWebView.setWebChromeClient(videoHelpder.getWebChromeClient());
    }

    private void generateNotification(boolean completed, Intent intent)
    {
        if (completed)
        {
            fileDownloadSuccessNotification(intent);
        }
        else
        {
            fileDownloadFailureNotification();
        }
    }

    /**
     * Delivers the file the user picked to whichever chooser callback is waiting, single-URI
     * first, then clears it so it is answered only once.
     */
    public void onEventMainThread(UploadingMsg uploadingMsg)
    {
        if (mFilePathCallbackPre != null)
        {
            mFilePathCallbackPre.onReceiveValue(uploadingMsg.getUploadingUriPre());
            mFilePathCallbackPre = null;
        }
        else if (mFilePathCallback != null)
        {
            mFilePathCallback.onReceiveValue(uploadingMsg.getUploadingUri());
            mFilePathCallback = null;
        }

    }

    private void fileDownloadFailureNotification()
    {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getActivity())
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.no_handler));

        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(0, notificationBuilder.build());
    }

    private void fileDownloadSuccessNotification(Intent intent)
    {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getActivity())
                .setSmallIcon(R.drawable.notification_icon)
                .setAutoCancel(true)
                .setContentTitle(getTitle())
                .setContentText(getString(R.string.download_complete))
                .setSmallIcon(R.drawable.notification_icon);
        PendingIntent pIntent = PendingIntent.getActivity(getActivity(), 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(pIntent);

        notificationmanager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationmanager.notify((int) GlobalVariables.getInstnace().mDownloadedFileID, notificationBuilder.build());
    }

    /**
     * Runs when the user declines a warning. A new tab, or one with no page, goes to the home page
     * with all report state cleared. If the page on screen is the flagged one, it goes back when
     * possible, else home. Otherwise the page on screen is reloaded through the omnibar.
     */
    private void setWarningBackPress()
    {
        if (newTab || urlWebView.getUrl() == null)
        {
            isReportAvailable = false;
            isTrackerReportAvailable = false;

            currentSafetyResult = null;
            currentUrl = !TextUtils.isEmpty(UserPref.getInstance().getHomePage()) ? UserPref.getInstance().getHomePage() : (!TextUtils.isEmpty(PlistHelper.getInstance().getHomePage()) ? PlistHelper.getInstance().getHomePage() : "about:blank");
            omnibarResults(currentUrl);
            return;
        }
        if (currentSafetyResult != null && urlWebView.getUrl().equalsIgnoreCase(currentSafetyResult.getUrl()))
        {
            if (backWardUrl != null)
            {
                onClickBack();

            }
            else
            {
                isNavigationPresssed = false;
                isReportAvailable = false;
                isTrackerReportAvailable = false;
                currentSafetyResult = null;
                currentUrl = !TextUtils.isEmpty(UserPref.getInstance().getHomePage()) ? UserPref.getInstance().getHomePage() : (!TextUtils.isEmpty(PlistHelper.getInstance().getHomePage()) ? PlistHelper.getInstance().getHomePage() : "about:blank");

                omnibarResults(currentUrl);

            }
            warningFromNavigation = false;
        }
        else
        {
            omnibarResults(urlWebView.getUrl());
        }
    }

    /**
     * isNavigationPresssed makes the next loadUrl skip its own load, so the WebView's history move
     * is kept. The offset skips about:blank entries, and the buttons stay disabled until
     * doUpdateVisitedHistory recomputes them.
     */
    protected void onClickBack()
    {
        try
        {
            if (!TextUtils.isEmpty(backWardUrl))
            {
                isNavigationPresssed = true;
                warningFromNavigation = true;
                urlWebView.goBackOrForward(backwardIndex);
                setBackForwordClick(false, false);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Unlike onClickBack, this also runs the forward URL through the omnibar, so it is
     * safety-checked or searched like a typed address.
     */
    public void onClickForward()
    {
        if (!TextUtils.isEmpty(forwarUrl))
        {
            isNavigationPresssed = true;
            warningFromNavigation = true;
            urlWebView.goBackOrForward(forwardIndex);
            omnibarResults(forwarUrl);
            setBackForwordClick(false, false);
        }
    }

    public String getDomainName(String url) throws URISyntaxException
    {
        String topLevel;
        URI uri = new URI(url);
        String domain = uri.getHost();
        if (domain.startsWith("www."))
        {
            topLevel = domain.substring(4);
        }
        else
        {
            topLevel = domain;
        }
        return topLevel;
    }

    /**
     * With true, the error text replaces the WebView container and the report bar is dismissed.
     * Either way the header is shown and isFailour records the state for defaultOnPageFinished.
     */
    private void toggleErrorScreen(boolean toggle)
    {
        if (toggle)
        {
            if (NativeHelper.getInstnace().checkActivity(getActivity()))
            {
                ((HomeActivity) getActivity()).onClickReportBarAway();
            }
        }

        showHeader();
        isFailour = toggle;
        int textVisibility = toggle ? View.VISIBLE : View.GONE;
        int webViewVisibility = toggle ? View.GONE : View.VISIBLE;
        txt_webloadError.setVisibility(textVisibility);
        webViewContainer.setVisibility(webViewVisibility);
    }

    /**
     * Hides the clear button only when the field is not being edited.
     */
    private void removeUrlCleaner()
    {
        if (!urlEditText.hasFocus())
        {
            urlCleaner.setVisibility(View.GONE);
        }
    }

    /**
     * A page is safety-checked when safe scan is enabled and the user has a purchase or scans
     * left, or whenever a rescan was requested. Example: scan on, no purchase, 0 scans left, no
     * rescan gives false, so the page loads unchecked.
     */
    private boolean canSafeSearched()
    {
        return (UserPref.getInstance().getSafeScanEnabled() && (UserPref.getInstance().getSafeSearchPurchase() || NativeHelper.getInstnace().getScanRemain() > 0)) || vtScan;

    }

    /**
     * The purchase bar applies only without a purchase and with no scans left.
     */
    private boolean shouldShowPurchaseBar()
    {
        return !UserPref.getInstance().getSafeSearchPurchase() && NativeHelper.getInstnace().getScanRemain() <= 0;
    }


    /**
     * Does nothing while tracker detection is off. Otherwise the report is marked available, the
     * badge reset to 0, and the actual scan scheduled 400 ms later.
     */
    private void findTrackerUsingScript(String url)
    {
        if (!UserPref.getInstance().getTracker())
        {
            return;
        }
        isTrackerReportAvailable = true;
        index = 0;
        updateTrackerCount(0);

        trackerHandler.removeCallbacks(trackerRunnable);
        trackerHandler.postDelayed(trackerRunnable, 400);
    }

    /**
     * Posted to the UI thread because TrackerHelper may report counts from another thread; skipped
     * once the activity is gone.
     */
    @Override
    protected void updateTrackerCount(final int size)
    {
        if (!NativeHelper.getInstnace().checkActivity(getActivity()))
        {
            return;
        }

        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                tvTrackerCount.setText(String.valueOf(size));
            }
        });
    }

    /**
     * Drops the previous helper and creates a new one for this scan, so counts from an earlier
     * page cannot leak in. The tracker button is updated only while this fragment is visible.
     */
    private void showTracker(String url)
    {

        if (trackerHelper != null)
        {
            trackerHelper = null;
            System.gc();
        }

        trackerHelper = new TrackerHelper(this, new TrackerHelper.TrackerListener()
        {
            @Override
            public void updateTrackerCount(final int size)
            {
                if (!NativeHelper.getInstnace().checkActivity(getActivity()))
                {
                    return;
                }
                ParentHomeFragment.this.updateTrackerCount(size);
                if (isVisible())
                {
                    setTrackFab(size);
                }

            }


            @Override
            public void trackerFound(int size, ArrayList<TrackerFoundModel> trackerFoundModelList)
            {

            }

            @Override
            public void hideLoader()
            {
                ParentHomeFragment.this.dismissLoader();
            }

            @Override
            public void showLoader()
            {
                ParentHomeFragment.this.showLoader();
            }
        });
        trackerHelper.initializeTrackerFinding(url, urlWebView);

    }

    /**
     * Collects credentials for an HTTP auth request. Empty fields show inline errors; valid input
     * goes to the handler, and one second later the page is reloaded with host, which the caller
     * fills with the page URL. Cancel rejects the request.
     */
    private void showLoginAlertDialog(final HttpAuthHandler handler, final String host)
    {

        final Dialog loginDialog = new Dialog(getActivity());
        loginDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loginDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        loginDialog.setContentView(R.layout.layout_login);
        loginDialog.setCanceledOnTouchOutside(true);

        final TextInputLayout inputLayoutName = (TextInputLayout) loginDialog.findViewById(R.id.input_layout_username);
        final TextInputLayout inputLayoutPassword = (TextInputLayout) loginDialog.findViewById(R.id.input_layout_password);

        final EditText inputName = (EditText) loginDialog.findViewById(R.id.input_username);
        final EditText inputPassword = (EditText) loginDialog.findViewById(R.id.input_password);
        TextView clear = (TextView) loginDialog.findViewById(R.id.btnclear);

        TextView cancel = (TextView) loginDialog.findViewById(R.id.btncancel);
        cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {

                handler.cancel();
                loginDialog.dismiss();
            }
        });

        clear.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String password = inputPassword.getText().toString().trim();
                String username = inputName.getText().toString().trim();
                if (username.length() == 0)
                {
                    inputLayoutName.setError(getString(R.string.err_msg_email));
                    inputName.requestFocus();
                }
                else if (password.length() == 0)
                {


                    inputLayoutName.setErrorEnabled(false);
                    inputLayoutPassword.setError(getString(R.string.err_msg_password));
                    inputPassword.requestFocus();
                }
                else
                {

                    loginDialog.dismiss();
                    handler.proceed(username, password);

                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            loadUrl(true, host);
                        }
                    }, 1000);
                }


            }
        });

        loginDialog.show();
    }

    /**
     * Called on every page start; isPrivate decides which sync manager is started or stopped and
     * which cookie manager accepts cookies.
     */
    private void manageCookie(String url)
    {

        if (isPrivate)
        {
            privateCookie.startSync();
            normalCookie.stopSync();
            privateCookieManager.setAcceptCookie(true);
            normalCookieManager.setAcceptCookie(false);
        }
        else
        {
            privateCookie.stopSync();
            normalCookie.startSync();
            normalCookieManager.setAcceptCookie(true);

        }
    }

    /**
     * The tracker button shows only with the drawer closed, tracker detection on, a real page
     * loaded, and no first-time hint pending. The hint counts as pending while the hint setting is
     * on and has not been tapped yet.
     */
    private boolean shouldShowTracker()
    {
        boolean isTrackerOn = UserPref.getInstance().getTrackerHintVisibility();
        boolean firstTimeHint = UserPref.getInstance().getFirstTrackerHintVisibility();
        boolean firstTime = isTrackerOn && !firstTimeHint;
        String currentURl = urlWebView.getUrl();
        return !GlobalVariables.getInstnace().isDrawerShowing && !firstTime && UserPref.getInstance().getTracker() && !TextUtils.isEmpty(currentURl) && !currentURl.equalsIgnoreCase("about:blank");
    }

    /**
     * The report bar needs the drawer closed, the bar not dismissed by the user, and a page that
     * is being safety-checked.
     */
    private boolean shouldShowSafeBar()
    {
        return !GlobalVariables.getInstnace().isDrawerShowing && !barGoneClicked && canSafeSearched();
    }

    /**
     * True when some installed activity can open the URL with ACTION_VIEW; used to hand non-web
     * links to other apps.
     */
    private boolean checkApplaunch(String oldUrl)
    {
        if (!NativeHelper.getInstnace().checkActivity(getActivity()))
        {
            return false;
        }
        Uri uri = Uri.parse(oldUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        List<ResolveInfo> matches =
                getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return matches.size() > 0;
    }

    private void setBackForwordButton()
    {
        if (urlWebView.canGoBack() && urlWebView.canGoForward())
        {
            setBackForwordClick(true, true);
        }
        else if (urlWebView.canGoBack())
        {
            setBackForwordClick(true, false);
        }
        else if (urlWebView.canGoForward())
        {
            setBackForwordClick(false, true);
        }
        else
        {
            setBackForwordClick(false, false);
        }
    }

    /**
     * Both buttons stay visible; disabled ones get the accent tint and stop reacting to clicks.
     * Skipped once the context is gone.
     */
    private void setBackForwordClick(boolean backEnable, boolean forwardEnable)
    {

        if (!NativeHelper.getInstnace().checkContext(getContext()))
        {
            return;
        }

        backButton.setVisibility(View.VISIBLE);
        forwardButton.setVisibility(View.VISIBLE);
        if (backEnable)
        {
            backButton.setColorFilter(ResourceHelper.getInstance().getColor(R.color.white));
            backButton.setClickable(true);
        }
        else
        {

            backButton.setColorFilter(ResourceHelper.getInstance().getColor(R.color.accent_color_2));
            backButton.setClickable(false);
        }
        if (forwardEnable)
        {
            forwardButton.setColorFilter(ResourceHelper.getInstance().getColor(R.color.white));
            forwardButton.setClickable(true);
        }
        else
        {
            forwardButton.setColorFilter(ResourceHelper.getInstance().getColor(R.color.accent_color_2));
            forwardButton.setClickable(false);
        }
    }

    /**
     * Marks the report available and colors the progress bars with its color. Each scan entry is
     * put in a group by the first substring its value contains: "mali", "malw", "phi", "sus",
     * "clean", "unr", or none. Key lists are sorted case-insensitively and reversed, joined after
     * the ungrouped keys, then the whole list is reversed. Example: malicious keys "B","a" become
     * "B","a" and then end up first as "a","B". The lists go to SearchHelper, and the report view
     * is refreshed.
     */
    public void setReportResponse(SafetyResult localSafetyResult)
    {
        isReportAvailable = true;
        reportColor = localSafetyResult.getColor();
        setProgressbarColor(true);
        List<String> maliciousKeyList = new ArrayList<>();
        List<String> malwareSearchKeyList = new ArrayList<>();
        List<String> phishingSearchKeyList = new ArrayList<>();
        List<String> suspiciousSearchKeyList = new ArrayList<>();
        List<String> cleanSearchKeyList = new ArrayList<>();
        List<String> unrecognizedSearchKeyList = new ArrayList<>();

        List<String> maliciousValueList = new ArrayList<>();
        List<String> malwareValueList = new ArrayList<>();
        List<String> phishingValueList = new ArrayList<>();
        List<String> suspiciousValueList = new ArrayList<>();
        List<String> cleanValueList = new ArrayList<>();
        List<String> unrecognizedValueList = new ArrayList<>();

        ArrayList<String> searchKeyList = new ArrayList<>();
        ArrayList<String> searchValueList = new ArrayList<>();
        try
        {
            for (Map.Entry<String, JsonElement> value : localSafetyResult.getScans().entrySet())
            {
                if (value.getValue().toString().toLowerCase().contains("mali"))
                {
                    maliciousKeyList.add(value.getKey());
                    // When the plist defines a text for malicious results it replaces the raw
                    // value; the malware group below works the same way.
                    String malicousValue = PlistHelper.getInstance().getMalicousValue();
                    malicousValue = TextUtils.isEmpty(malicousValue) ? value.getValue().toString() : malicousValue;
                    maliciousValueList.add(malicousValue);
                }
                else if (value.getValue().toString().toLowerCase().contains("malw"))
                {
                    malwareSearchKeyList.add(value.getKey());
                    String malwareValue = PlistHelper.getInstance().getMalwareValue();
                    malwareValue = TextUtils.isEmpty(malwareValue) ? value.getValue().toString() : malwareValue;
                    malwareValueList.add(malwareValue);
                }
                else if (value.getValue().toString().toLowerCase().contains(("phi")))
                {
                    phishingSearchKeyList.add(value.getKey());
                    phishingValueList.add(value.getValue().toString());
                }
                else if (value.getValue().toString().toLowerCase().contains(("sus")))
                {
                    suspiciousSearchKeyList.add(value.getKey());
                    suspiciousValueList.add(value.getValue().toString());
                }
                else if (value.getValue().toString().toLowerCase().contains(("clean")))
                {
                    cleanSearchKeyList.add(value.getKey());
                    cleanValueList.add(value.getValue().toString());
                }
                else if (value.getValue().toString().toLowerCase().contains(("unr")))
                {
                    unrecognizedSearchKeyList.add(value.getKey());
                    unrecognizedValueList.add(value.getValue().toString());
                }
                else
                {
                    searchKeyList.add(value.getKey());
                    searchValueList.add(value.getValue().toString());
                }


            }
        }
        catch (JsonParseException exception)
        {
            exception.printStackTrace();
        }


        Collections.sort(unrecognizedSearchKeyList, String.CASE_INSENSITIVE_ORDER);
        Collections.sort(cleanSearchKeyList, String.CASE_INSENSITIVE_ORDER);
        Collections.sort(suspiciousSearchKeyList, String.CASE_INSENSITIVE_ORDER);
        Collections.sort(phishingSearchKeyList, String.CASE_INSENSITIVE_ORDER);
        Collections.sort(malwareSearchKeyList, String.CASE_INSENSITIVE_ORDER);
        Collections.sort(maliciousKeyList, String.CASE_INSENSITIVE_ORDER);

        Collections.reverse(unrecognizedSearchKeyList);
        Collections.reverse(cleanSearchKeyList);
        Collections.reverse(suspiciousSearchKeyList);
        Collections.reverse(phishingSearchKeyList);
        Collections.reverse(malwareSearchKeyList);
        Collections.reverse(maliciousKeyList);

        searchKeyList.addAll(unrecognizedSearchKeyList);
        searchKeyList.addAll(cleanSearchKeyList);
        searchKeyList.addAll(suspiciousSearchKeyList);
        searchKeyList.addAll(phishingSearchKeyList);
        searchKeyList.addAll(malwareSearchKeyList);
        searchKeyList.addAll(maliciousKeyList);

        searchValueList.addAll(unrecognizedValueList);
        searchValueList.addAll(cleanValueList);
        searchValueList.addAll(suspiciousValueList);
        searchValueList.addAll(phishingValueList);
        searchValueList.addAll(malwareValueList);
        searchValueList.addAll(maliciousValueList);

        Collections.reverse(searchKeyList);
        Collections.reverse(searchValueList);

        SearchHelper.getInstance().setKeyArrayList(searchKeyList);
        SearchHelper.getInstance().setValueArrayList(searchValueList);
        setSafetyReport(localSafetyResult);
    }

    /**
     * Shows the report color only when asked to and a report color exists; otherwise the default
     * accent color is used. The drawable is tinted with SRC_IN so only the progress part changes
     * color.
     */
    private void setProgressbarColor(boolean canSafeSearched)
    {

        if (!NativeHelper.getInstnace().checkActivity(getActivity()))
        {
            return;
        }

        int defaultColor = ResourceHelper.getInstance().getColor(R.color.accent_color_0);
        int clearColor = ResourceHelper.getInstance().getColor(R.color.accent_color_0);

        if (reportColor != -1)
        {
            clearColor = ResourceHelper.getInstance().getColor(reportColor);
        }

        if (progressbar1 != null)
        {
            progressbar1.setBackgroundColor(canSafeSearched ? clearColor : defaultColor);
            progressbar1.getProgressDrawable().setColorFilter(canSafeSearched ? clearColor : defaultColor, PorterDuff.Mode.SRC_IN);
        }
        if (progressbar2 != null)
        {
            progressbar2.setBackgroundColor(canSafeSearched ? clearColor : defaultColor);
            progressbar2.getProgressDrawable().setColorFilter(canSafeSearched ? clearColor : defaultColor, PorterDuff.Mode.SRC_IN);
        }


    }


    /**
     * Private tabs use the content color throughout; normal tabs use a background drawable for the
     * header. The controls, cancel button, search icon and header cover always take the plain
     * color, and the search icon is also tinted on API 21 and newer.
     */
    private void setTheme()
    {
        if (!NativeHelper.getInstnace().checkActivity(getActivity()))
        {
            return;
        }
        int res = isPrivate ? R.color.content_color : R.color.col_desc_w;
        int color = ResourceHelper.getInstance().getColor(res);
        if (isPrivate)
        {
            header.setBackgroundColor(color);

            changeStatusBarColor(R.color.content_color);

            rl_urlview.setBackground(ResourceHelper.getInstance().getDrawable(R.drawable.bg_edittext_private));
            view_drawer_bottom.setBackgroundColor(ResourceHelper.getInstance().getColor(R.color.content_color));


        }
        else
        {


            header.setBackground(ResourceHelper.getInstance().getDrawable(R.drawable.top_title_background_bg));

            changeStatusBarColor(R.color.col_desc_w);
            rl_urlview.setBackground(ResourceHelper.getInstance().getDrawable(R.drawable.bg_edittext_general));
            view_drawer_bottom.setBackgroundColor(ResourceHelper.getInstance().getColor(R.color.col_desc_w));
        }
        btn_cancel.setTextColor(getResources().getColor(R.color.white));

        webViewControls.setBackgroundColor(color);
        btn_cancel.setBackgroundColor(color);
        searchIcon.setBackgroundColor(color);
        headerCover.setBackgroundColor(color);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            searchIcon.setBackgroundTintList(ColorStateList.valueOf(color));
        }

    }

    /**
     * Restarts the clip each time it finishes, so the video loops until the view is hidden.
     */
    public void setLoopingVideo(VideoView mVideoView, String fileNames)
    {
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer)
            {
                mediaPlayer.start();
            }
        });
        mVideoView.setVideoPath(fileNames);
    }

    /**
     * Leaves the layout untouched while the URL is being edited. Otherwise it brings back the
     * navigation controls and places the URL field between them and the VPN icon.
     */
    public void showWebViewControls()
    {

        if (isUrlInEditForm)
        {
            return;
        }

        Logger.logE(TAG, "showWebViewControls");
        webViewControls.setVisibility(View.VISIBLE);

        backButton.setVisibility(View.VISIBLE);
        forwardButton.setVisibility(View.VISIBLE);
        iv_tabsopened.setVisibility(View.VISIBLE);
        if (ll_urlview.getVisibility() == View.GONE)
        {
            ll_urlview.setVisibility(View.VISIBLE);
        }

        btn_cancel.setVisibility(View.GONE);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.START_OF, R.id.iv_vpn);
        params.addRule(RelativeLayout.END_OF, R.id.webViewControls);
        params.setMargins(0, 15, 0, 15);
        ll_urlview.setLayoutParams(params);


    }

    /**
     * Switches the header into edit mode: the keyboard opens, the navigation, tab, refresh and VPN
     * controls hide, and the cancel button aligns to the end. The URL field stretches up to the
     * cancel button; passing 0 for END_OF clears that anchor.
     */
    protected void makeUrlForEditing()
    {
        if (parentView != null)
        {
            Utils.showKeyboard(parentView);
        }

        ll_urlview.setVisibility(View.VISIBLE);

        if (urlEditText.getText().toString().trim().length() > 0)
        {
            urlCleaner.setVisibility(View.VISIBLE);
        }

        webViewControls.setVisibility(View.GONE);

        backButton.setVisibility(View.GONE);
        forwardButton.setVisibility(View.GONE);
        iv_tabsopened.setVisibility(View.INVISIBLE);
        txt_tabCount.setVisibility(View.GONE);

        iv_refresh.setVisibility(View.GONE);

        iv_vpn.setVisibility(View.GONE);

        btn_cancel.setVisibility(View.VISIBLE);

        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) btn_cancel.getLayoutParams();
        params1.addRule(RelativeLayout.ALIGN_PARENT_END);
        params1.setMargins(5, 2, 0, 10);
        btn_cancel.setLayoutParams(params1);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.START_OF, R.id.btn_cancel);
        params.addRule(RelativeLayout.END_OF, 0);
        params.setMargins(15, 15, 15, 15);
        ll_urlview.setLayoutParams(params);
        hideDrawer();

    }


    /**
     * Leaves edit mode unless focus came back in the meantime. It restores the navigation layout,
     * refills an empty field with the last tab's URL and recomputes the bars.
     */
    public void onUrlFocusChange(View v)
    {
        if (isUrlInEditForm)
        {
            return;
        }

        refreshTabCount();

        hideKeyboard(v);

        iv_tabsopened.setVisibility(View.VISIBLE);
        webViewControls.setVisibility(View.VISIBLE);
        ll_urlview.setVisibility(View.VISIBLE);


        backButton.setVisibility(View.VISIBLE);
        forwardButton.setVisibility(View.VISIBLE);


        iv_vpn.setVisibility(View.VISIBLE);
        iv_refresh.setVisibility(View.VISIBLE);
        btn_cancel.setVisibility(View.GONE);

        urlCleaner.setVisibility(View.GONE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.START_OF, R.id.iv_vpn);
        params.addRule(RelativeLayout.END_OF, R.id.webViewControls);
        params.setMargins(0, 15, 15, 15);
        ll_urlview.setLayoutParams(params);

        if (TextUtils.isEmpty(urlEditText.getText().toString()))
        {
            showLastUrl();
        }
        Logger.logE(TAG, "onUrlFocusChange");
        setBottomBars((FragmentHome) ParentHomeFragment.this, true);


    }

    /**
     * Puts the header in edit mode and covers the page with the scanning animation. The video is
     * not started on builds whose fingerprint contains "generic".
     */
    @Override
    public void showScanningView()
    {
        makeUrlForEditing();
        scanningViewContainer.setVisibility(View.VISIBLE);

        if (!Build.FINGERPRINT.contains("generic"))
        {
            scanningVideo.start();

        }
        webViewContainer.setVisibility(View.GONE);

    }

    public void hideScanningView()
    {
        scanningViewContainer.setVisibility(View.GONE);

    }

    /**
     * A null SSL error means the warning comes from a safety rating, so the load in progress is
     * stopped; with an SSL error the WebView is waiting on the handler instead. The field is
     * cleared, and the URL, navigation flag and warning type go to the warning fragment's bundle.
     */
    public void showWarnigFragmnet(String url, SslError error, FragmentWarning.WarningCallback warningCallback)
    {
        if (error == null)
        {
            urlWebView.stopLoading();
        }
        String name = FragmentWarning.class.getSimpleName();
        Bundle bundle = new Bundle();
        setUrlEditText("", true);
        bundle.putString("BKEY_URL", url);
        bundle.putBoolean("warning_from_navigation", warningFromNavigation);
        bundle.putString("warning_type", error == null ? "warning_type_safety_result" : "warning_type_ssl");
        FragmentWarning fragment = (FragmentWarning) newInstance("", false, "DKEY_Worning", bundle);
        fragment.setSslError(error);
        fragment.setWarningCallback(warningCallback);
        changeFragment(fragment, true, name, name);


    }


    /**
     * A "dangerous" rating stops here: a sound plays if enabled, and the warning fragment opens
     * with the class callback. A "suspicious" rating plays the sound but still loads, as does
     * every other rating.
     */
    public void loadNew(SafetyResult result)
    {
        if (result.getRating().equals("dangerous"))
        {
            if (UserPref.getInstance().getAudable())
            {
                playWarningMusic();

            }
            currentSafetyResult = result;
            dismissLoader();
            showWarnigFragmnet(result.url, null, warningCallback);
            return;
        }

        if (result.getRating().equals("suspicious") && UserPref.getInstance().getAudable())
        {
            playWarningMusic();
        }
        currentSafetyResult = result;
        loadUrl(true, currentSafetyResult.url);


    }

    /**
     * Shows the loader explicitly, since no safety request is running to keep it up; dismissLoader
     * hides it later from the page callbacks.
     */
    public void loadNewWithoutSafetyCheck(String url)
    {

        finzenLoaderVisibility(View.VISIBLE, (FragmentHome) this);
        loadUrl(true, url);
    }


    @Override
    public void popCurrentView()
    {
    }


    public void showWebView()
    {
        if (webViewContainer.getVisibility() != View.VISIBLE)
        {
            webViewContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The tracker button shows only when shouldShowTracker allows it, a scan result exists, and
     * the user is not scrolling down in mid-page. That means an up or no scroll, within 50 px of
     * the top, or at the scroll end.
     */
    private void setTrackFab(int trackerCount)
    {
        boolean canShow = shouldShowTracker() && (!downScroll || mScrollY < 50 || isScrollEndPointReached);
        if (!canShow || !isTrackerReportAvailable)
        {
            hideTrackerFab();
            return;
        }
        updateTrackerCount(trackerCount);
        showTrackFab();
    }

    /**
     * The report bar needs shouldShowSafeBar, a report, a real page, no tracker hint and no tip
     * screen, plus a downward scroll, a spot within 50 px of the top, or the scroll end. With a
     * report-delay setting in effect, it shows only when asked from a scroll. Before showing, the
     * bar is refilled from the current report.
     */
    private void setReportBar(boolean fromScroll)
    {
        boolean canShow = shouldShowSafeBar();
        if (!isSafeBarShouldShowOnScroll(fromScroll) )
        {
            canShow = false;
        }
        if (!canShow || !(downScroll || mScrollY < 50 || isScrollEndPointReached) || !isReportAvailable || urlWebView.getUrl() == null || urlWebView.getUrl().equalsIgnoreCase("about:blank") || UserPref.getInstance().getTrackerHintVisibility() || TipScreenHelper.getInstance().isTipShowing )
        {
            hideReportBar();
            return;
        }
        if (currentSafetyResult != null)
        {
            setSafetyReport(currentSafetyResult);
        }
        showReportBar();
    }

    /**
     * Returns true when the stored rmSecs value is 0, otherwise whether the call came from a
     * scroll.
     */
    private boolean isSafeBarShouldShowOnScroll(boolean fromScroll) {
        if (UserPref.getInstance().getRmSecs() == 0)
        {
            return true;
        }
        else {
            if (fromScroll)
            {
                return true;
            }
            else {
                return false;
            }
        }
    }

    /**
     * Does nothing while the fragment is not visible. Scroll callbacks pass false and every other
     * path true, so setReportBar is told fromScroll = !shouldReloadCount; the URL field is
     * re-synced with the WebView's URL.
     */
    public void setBottomBars(FragmentHome fragment, boolean shouldReloadCount)
    {
        if (fragment.isVisible())
        {
            setReportBar(!shouldReloadCount);
            manageAppPurchaseBar();
            setTrackFab(trackerHelper != null ? trackerHelper.getTrackerCount() : 0);
            setUrlEditText(urlWebView.getUrl(), false);
        }

    }


    private void onOrientationChanged()
    {
        setBottomBars((FragmentHome) this, true);
    }


    /**
     * Refuses while no page URL exists. Opening the drawer hides the bars and tracker button;
     * closing it resets the scroll direction and recomputes them.
     */
    public void toggleSettings(View v)
    {
        if (TextUtils.isEmpty(getCurrentUrl()))
        {
            showToast("Please wait while page is loading");
            return;
        }
        if (GlobalVariables.getInstnace().isDrawerShowing)
        {
            hideDrawer();
            downScroll = false;
            setBottomBars((FragmentHome) ParentHomeFragment.this, true);
        }
        else
        {
            showDrawer();
            hideBarsAndFab();
        }
    }

    public void showAlertForceUpgrade()
    {

        new AppEndDialogueBuilder(getActivity()).setMessage(getString(R.string.scan_force_update))
                .setPositiveButton((getString(R.string.alert_upgrade))).setNegativeButton(getString(R.string.alert_cancel))
                .setDialogClickListener(new AppEndDialogueBuilder.PositiveClickListener()
                {
                    @Override
                    public void onPositivClick()
                    {


                        showAppPurchaseScreen();
                    }
                }).show();


    }

    /**
     * Confirming sets vtScan, so the result is written to this tab's row. It rebuilds currentUrl
     * from the URL field and requests a report with a block time of 0; isNavigationPresssed is
     * also set, which makes the next loadUrl skip its own load.
     */
    public void showVirusCheckAlertDialog()
    {

        new AppEndDialogueBuilder(getActivity()).setMessage(getString(R.string.would_you_like_rescan))
                .setPositiveButton((getString(R.string.alert_yes))).setNegativeButton(getString(R.string.alert_no))
                .setDialogClickListener(new AppEndDialogueBuilder.PositiveClickListener()
                {

                    @Override
                    public void onPositivClick()
                    {
                        vtScan = true;

                        showLoader();
                        cleanUrl(urlEditText.getText().toString());
                        barGoneClicked = false;
                        isNavigationPresssed = true;
                        // for vt scan
                        checkSafetyVirus(currentUrl);
                    }
                }).show();


    }


    /**
     * Builds the autocomplete list from web history, newest first, skipping URLs that differ only
     * in case or surrounding spaces. Example: "a.com", "A.com ", "b.com" give "a.com","b.com". The
     * duplicate check compares every pair, so it grows with the square of the history size. One
     * typed character is enough to show suggestions.
     */
    void urlDataSet()
    {
        urlEditText.setAnchor(header);

        List<webhistory> list = AnalyticsApplication.daoSession.getWebhistoryDao().queryBuilder().orderDesc(webhistoryDao.Properties.Dtime).list();
        String[] mUrlArray = new String[list.size()];
        mList = new ArrayList<UrlPojo>();
        if (list.size() > 0)
        {
            for (int i = 0; i < list.size(); i++)
            {
                mUrlArray[i] = list.get(i).getUrl();
                UrlPojo pojo = new UrlPojo();
                pojo.setUrl(list.get(i).getUrl());
                boolean isMatch = false;
                if (mList.size() > 0)
                {
                    for (int jCounter = 0; jCounter < mList.size(); jCounter++)
                    {
                        if (mList.get(jCounter).getUrl().trim().equalsIgnoreCase(list.get(i).getUrl().trim()))
                        {
                            isMatch = true;
                            break;
                        }
                    }
                }

                if (!isMatch)
                {
                    mList.add(pojo);
                }
            }
        }
        urlEditText.setThreshold(1);
        UrlAdapter urlAdpter = new UrlAdapter(getActivity(), R.layout.row_url, R.id.lbl_name, mList);
        urlEditText.setAdapter(urlAdpter);


    }

    /**
     * Does nothing with an empty URL field; otherwise it reloads the WebView's URL directly,
     * without a new safety check.
     */
    public void onReloadClick()
    {
        if (urlEditText.getText().toString().trim().length() <= 0)
        {
            return;
        }
        isNavigationPresssed = false;
        loadUrl(true, getCurrentUrl());
    }

    private boolean isUrlEmpty()
    {
        return urlEditText.getText().toString().trim().isEmpty();
    }

    /**
     * Compares currentUrl with every stored bookmark, ignoring case; an empty currentUrl counts as
     * not bookmarked.
     */
    private boolean ifBookMark()
    {
        if (TextUtils.isEmpty(currentUrl))
        {
            return false;
        }

        List<bookmarks> list = DbHelper.getInstnace().getBookMarsList();
        if (list.size() > 0)
        {
            for (bookmarks mbook : list)
            {
                if (currentUrl.equalsIgnoreCase(mbook.getUrl()))
                {
                    return true;
                }
            }
        }

        return false;

    }


    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        System.gc();
    }

    /**
     * A rotation only re-evaluates the bottom bars; the view is not recreated here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        onOrientationChanged();
    }


    /**
     * The purchase bar is hidden while the "no thanks" delay is running, while the page is being
     * safety-checked, or while the tracker hint shows. Otherwise it shows when there is no
     * purchase and no scans left on a real page, and then drops any current report.
     */
    private void manageAppPurchaseBar()
    {
        if (!isShowUpgradebar() || canSafeSearched() || UserPref.getInstance().getTrackerHintVisibility())
        {
            hidePurchaseBar();
            return;
        }

        if (shouldShowPurchaseBar() && !TextUtils.isEmpty(urlWebView.getUrl()) && !urlWebView.getUrl().equalsIgnoreCase("about:blank"))
        {
            currentSafetyResult = null;
            showPurchaseBar();
            return;
        }
        hidePurchaseBar();
    }

    /**
     * Reads a stored millisecond timestamp: no value means show the bar, and 0 or an unparseable
     * value means never. Otherwise the bar shows only once the current time passes that timestamp.
     */
    private boolean isShowUpgradebar()
    {
        String appPuchaseTime = UserPref.getInstance().getNoThanksRemain();
        if (TextUtils.isEmpty(appPuchaseTime))
        {
            return true;
        }

        try
        {
            long diff = Long.parseLong(appPuchaseTime);
            long currenTimeStamp = System.currentTimeMillis();
            return diff != 0 && currenTimeStamp > diff;

        }
        catch (Exception e)
        {
            return false;
        }
    }

    private String getCurrentTime()
    {
        Calendar calendar = Calendar.getInstance();

        return calendar.get(Calendar.DATE) + "/" + (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.YEAR);
    }

    /**
     * Stops the page only if a progress bar is still visible, then sets the bar to full and hides
     * it.
     */
    private void stopProgressBar()
    {
        if (progressbar1 != null && progressbar1.getVisibility() == View.VISIBLE)
        {
            urlWebView.stopLoading();
            progressbar1.setProgress(100);
            progressbar1.setVisibility(View.GONE);
        }
        if (progressbar2 != null && progressbar2.getVisibility() == View.VISIBLE)
        {
            urlWebView.stopLoading();
            progressbar2.setProgress(100);
            progressbar2.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the report fragment titled with the page title, only when a report exists for the
     * current page.
     */
    public void toggleReport()
    {
        GoogleTrackers.Companion.setEVirus_Results();
        if (currentSafetyResult == null)
        {
            return;
        }
        String name = FragmentReport.class.getSimpleName();
        FragmentReport fragment = (FragmentReport) newInstance(urlWebView.getTitle(), false, "DKEY_Report_Fragment");
        fragment.setFragmentData(currentSafetyResult, getCurrentUrl());
        changeFragment(fragment, true, name, name);
    }

    public void toggleUrlAsTitle()
    {

    }


    /**
     * Shows the API error for a longer time, hides the loader if no request is running, and puts
     * the WebView's URL back into the field.
     */
    @Override
    public void failedToGetReport()
    {
        showToast(getResources().getString(R.string.api_error), 1);
        dismissLoader();
        toggleUrlAsTitle();
        setUrlEditText(urlWebView.getUrl(), false);
    }

    /**
     * Shows the cancel control only once per scan, so repeated calls do not stack listeners.
     */
    @Override
    public void allowCancel(final Handler handler)
    {
        if(cancelScanContainer.getVisibility()==View.GONE){
            cancelScanContainer.setVisibility(View.VISIBLE);
            cancelButton.setOnClickListener(cancelRunningScan(handler));
        }
    }

    /**
     * Cancelling drops every pending message and runnable on the given handler, then hides the
     * loader and leaves the URL open for editing.
     */
    View.OnClickListener cancelRunningScan(final Handler handler){
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                handler.removeCallbacksAndMessages(null);
                dismissLoader();
                toggleUrlAsTitle();
                makeUrlForEditing();
            }
        };

    }
    /*search result section started*/
    public void showSearchResultsView()
    {
        // Passes whether back and forward are currently clickable so the results screen can mirror
        // them, then shows the search term in the URL field.
        searchedResultFragment = (SearchedResultFragment) newInstance("", false, "DKEY_Search_Fragment");
        String nameInntent = SearchedResultFragment.class.getSimpleName();
        searchedResultFragment.setFragmentData(this, currentSearchTerm, backButton.isClickable(), forwardButton.isClickable());
        changeFragment(searchedResultFragment, true, nameInntent, nameInntent);
        setUrlEditText(currentSearchTerm, false);
        dismissLoader();
    }

    /**
     * Adds one to the stored safe-scan counter after each successful safety response.
     */
    private void updateSafeScanCount()
    {
        int safeScanCount = UserPref.getInstance().getSafeScanRemain() + 1;
        UserPref.getInstance().setSafeScanRemain(safeScanCount);
    }

    /**
     * Pops the results fragment when one has been shown.
     */
    public void hideSearchResultsView()
    {
        if (searchedResultFragment != null)
        {
            searchedResultFragment.popCurrentFragment();
        }
    }

    /**
     * Resets the screen before each omnibar load: the field loses focus, the scroll direction and
     * error state reset, the tracker list is parked, and the WebView and a blank title come back.
     */
    private void setDefaultOnClickSearch()
    {
        urlEditText.clearFocus();
        downScroll = false;
        removeUrlCleaner();
        clearTrackerList();
        showWebview();
        UserPref.getInstance().setDeletedUrl("");
        webViewContainer.setVisibility(View.VISIBLE);
        hideKeyboard(urlEditText);
        setTitle("");
        isFailour = false;

    }

    private void showWebview()
    {
        if (txt_webloadError.getVisibility() == View.VISIBLE)
        {
            txt_webloadError.setVisibility(View.GONE);
        }
    }

    /**
     * Leaves the keyboard up while the URL is being edited, so taps during typing do not close it.
     */
    private void hideKeyboard(View v)
    {
        if (isUrlInEditForm)
        {
            return;
        }
        Utils.hideKeyboard(v);
    }

    /**
     * Entry point for every address or search term. It parks the report state in GlobalVariables
     * for onClickSearchUrl and clears it locally. Without a network it only shows a dialog. An
     * empty or about:blank entry loads the home page directly; anything else resets the redirect
     * tracking and goes to callSafeSearch.
     */
    @Override
    public void omnibarResults(String receivedUrl)
    {
        setUrlEditText(receivedUrl, false);
        GlobalVariables.getInstnace().tempIsReportAvailable = isReportAvailable;
        GlobalVariables.getInstnace().tempIsTrackerAvailable = isTrackerReportAvailable;
        if (currentSafetyResult != null)
        {
            try
            {
                GlobalVariables.getInstnace().tempSafetyResult = currentSafetyResult.clone();
            }
            catch (CloneNotSupportedException e)
            {
                e.printStackTrace();
                // If cloning is refused, copyMe builds the copy instead.
                GlobalVariables.getInstnace().tempSafetyResult = currentSafetyResult.copyMe();
            }
        }

        isReportAvailable = false;
        isTrackerReportAvailable = false;
        currentSafetyResult = null;

        setDefaultOnClickSearch();
        currentUrl = receivedUrl;

        if (!Utils.isNetworkConnected(getActivity()))
        {
            showNetworkErrorDialog();
            return;
        }

        if (TextUtils.isEmpty(receivedUrl) || receivedUrl.equalsIgnoreCase("about:blank"))
        {
            if (!TextUtils.isEmpty(UserPref.getInstance().getHomePage()))
            {
                currentUrl = UserPref.getInstance().getHomePage();
            }
            else if (!TextUtils.isEmpty(PlistHelper.getInstance().getHomePage()))
            {
                currentUrl = PlistHelper.getInstance().getHomePage();
            }
            loadUrl(true, currentUrl);
            return;
        }

        counter_url = 0;
        barGoneClicked = false;
        mydomainame = "";
        sameDomain = false;


        callSafeSearch(receivedUrl, UserPref.getInstance().getScanType());
    }

    /**
     * Before a new load, clones the trackers found so far into GlobalVariables, then empties the
     * helper and the badge.
     */
    private void clearTrackerList()
    {
        if (trackerHelper != null && trackerHelper.getTrackerCount() > 0)
        {
            GlobalVariables.getInstnace().tempTrackerFoundList = new ArrayList<>();
            for (TrackerFoundModel item : trackerHelper.getTrackerList())
            {
                if (item != null)
                {
                    GlobalVariables.getInstnace().tempTrackerFoundList.add(item.clone());
                }

            }
            trackerHelper.clearTrackerList();
            updateTrackerCount(0);

        }
    }

    @Override
    public void showToast(String message)
    {
        showToast(message, getActivity());
    }

    public void showToast(int command)
    {
        showToast(getString(command), getActivity());
    }

    /**
     * Input matching Patterns.WEB_URL is treated as an address: a scheme is added when missing,
     * the loader shown, and the page either safety-checked or loaded directly, depending on
     * canSafeSearched. Anything else becomes a search.
     */
    private void callSafeSearch(String receivedUrl, int scanType)
    {
        if (Patterns.WEB_URL.matcher(receivedUrl).matches())
        {
            currentUrl = receivedUrl.trim();
            currentSearchTerm = null;
            cleanUrl(receivedUrl);
            cleanUrlFirst(receivedUrl);
            showLoader();
            boolean shouldSkip = canSafeSearched();
            if (shouldSkip)
            {
                checkSafety(currentUrl);
            }
            else
            {
                loadNewWithoutSafetyCheck(currentUrl);
            }
            return;
        }
        makeDefaultSearch(receivedUrl, scanType);
    }

    /**
     * Result pages of these search engines skip the safety check; matching is by plain substring.
     */
    private boolean isUrlMatchesSearchEngine(String url)
    {
        return url.contains("google.com/search?") || url.contains("bing.com/search?") || url.contains("search.yahoo.com/search?") || url.contains("search.aol.com/aol/search?") || url.contains("ask.com/web?");
    }

    private void makeDefaultSearch(String receivedUrl, int scanType)
    {
        boolean shouldSearch = true;
        String tempURL = "";
        switch (scanType)
        {
            case 0:
                // in-app search results
                currentSearchTerm = receivedUrl;
                showLoader();
                search(receivedUrl, false);
                shouldSearch = false;
                break;
            case 1:
                tempURL = "https://www.google.com/search?q=";
                break;
            case 2:
                tempURL = "http://www.bing.com/search?q=";
                break;
            case 3:
                tempURL = "https://search.yahoo.com/search?p=";
                break;
            case 4:
                tempURL = "http://search.aol.com/aol/search?q=";
                break;
            case 5:
                tempURL = "http://www.ask.com/web?q=";
                break;
            default:
                shouldSearch = false;

        }


        if (shouldSearch)
        {
            try
            {

                URL mUrl = new URL(tempURL + URLEncoder.encode(receivedUrl, "UTF-8"));
                showLoader();

                loadNewWithoutSafetyCheck(mUrl.toString());
                if (urlWebView.getVisibility() == View.GONE)
                {
                    urlWebView.setVisibility(View.VISIBLE);
                }
            }
            catch (Exception e)
            {

            }
        }
    }

    /**
     * No click listener is attached, so both buttons only close the dialog.
     */
    private void showNetworkErrorDialog()
    {
        new AppEndDialogueBuilder(getActivity())
                .setMessage(getString(R.string.network_message))
                .setPositiveButton((getString(R.string.alert_yes)))
                .setNegativeButton(getString(R.string.alert_no))
                .show();
    }


    /**
     * Fetches the next page once a row within four of the end is displayed. Example: with 12
     * results, showing row 8 gives 8+4=12, so a page with skip 12 is requested.
     */
    @Override
    public void searchResultDisplayed(int index)
    {

        if (index + 4 >= searchResults.size())
        {
            search(currentSearchTerm, true);
        }
    }

    /**
     * Returns null for an index outside the list instead of throwing.
     */
    @Override
    public SearchResult resultAtIndex(int index)
    {

        SearchResult searchResult = null;

        try
        {
            searchResult = searchResults.get(index);
        }
        catch (IndexOutOfBoundsException ex){

        }

        return searchResult;
    }

    /**
     * Refused once the tab limit is reached. A hit with a usable safety result is loaded through
     * loadNew, so dangerous pages still warn. Otherwise the results close and the hit's display
     * URL is handed over with code 207, loaded by setSearchedUrl on the next resume.
     */
    @Override
    public void loadSearchResult(int index)
    {
        isNavigationPresssed = false;
        if (isTabSizeUnderLimit())
        {
            showTabOverSizeDialog();
            return;
        }

        if (index < 0 || index >= searchResults.size())
        {
            return;
        }
        SafetyResult safetyResult = searchResults.get(index).safetyResult;
        if (safetyResult != null && !safetyResult.status.equals("overloaded"))
        {
            setReportResponse(safetyResult);
            hideSearchResultsView();
            loadNew(safetyResult);
            return;
        }
        hideSearchResultsView();
        SearchResult searchResult = searchResults.get(index);
        if (searchResult != null && !TextUtils.isEmpty(searchResult.displayUrl))
        {
            Bundle bundle = new Bundle();
            bundle.putInt("BKEY_REDIRECTED_FUNCTION", 207);
            bundle.putString("BKEY_NEW_REDIRECT_URL", searchResult.displayUrl);
            setChangeCarrier(bundle);
        }
    }

    /**
     * Shows a hit's report and URL without loading it; results marked overloaded are ignored.
     */
    @Override
    public void showReportAtSearchIndex(int index)
    {

        if (index < 0 || index >= searchResults.size())
        {
            return;
        }
        SearchResult searchResult = searchResults.get(index);
        SafetyResult safetyResult = searchResult.safetyResult;
        if (safetyResult != null && !safetyResult.status.equals("overloaded"))
        {
            setReportResponse(safetyResult);
            setUrlEditText(searchResult.displayUrl, false);
        }
    }


    /**
     * Authenticates with the plist key as Basic auth. Paging requests skip the results already
     * held, and a new search starts at 0. The request itself is posted to the main-thread handler.
     */
    public void search(String query, boolean isScroll)
    {
        String bingKey = PlistHelper.getInstance().getBingKey();
        String encodedKey = "Basic " + Base64.encodeToString(bingKey.getBytes(), Base64.NO_WRAP);


        BingRestClient restClient;

        BingService searchService;
        restClient = new BingRestClient(encodedKey);

        searchService = restClient.getBingService();
        int skip = isScroll ? searchResults.size() : 0;
        Handler handler = new Handler();
        Runnable searchReport = getSearchReport(searchService, query, skip);
        handler.post(searchReport);
    }

    /**
     * Asks for 12 web-page results. Any failure, whether encoding, a non-200 answer, an empty
     * body, no hits or an exception, falls back to a Google search of the URL field's text. On
     * success a first page replaces the stored results and opens the results screen; a next page
     * (skip above 0) is appended to the open screen, and an empty next page ends the paging.
     */
    private Runnable getSearchReport(final BingService searchService, final String query, final int skip)
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                String bingKey = PlistHelper.getInstance().getBingKey();
                String encodedQuery = null;
                try
                {
                    encodedQuery = URLEncoder.encode(query, "UTF-8");
                }
                catch (UnsupportedEncodingException e)
                {
                    return;
                }
                String bingURL = "bing/v5.0/search?q=" + encodedQuery;

                try
                {
                    Call<BingSearchResponse> bingSearchResponse = searchService.search(bingKey, bingURL, skip, 12, "webpages");
                    bingSearchResponse.enqueue(new Callback<BingSearchResponse>()
                    {
                        @Override
                        public void onResponse(Call<BingSearchResponse> call, final Response<BingSearchResponse> response)
                        {
                            if (response == null || !response.isSuccessful() || response.code() != 200 || response.body() == null || response.body().toString().length() <= 0)
                            {
                                startGoogleSearch();
                                return;
                            }
                            BingSearchResponse bingResponse = response.body();
                            if (skip == 0)
                            {
                                searchResults.clear();
                            }
                            try
                            {

                                SearchResult[] result = bingResponse.webPages.value;

                                if (result == null || result.length <= 0)
                                {
                                    if (skip == 0)
                                    {
                                        startGoogleSearch();
                                    }
                                    return;
                                }
                                searchResults.addAll(Arrays.asList(result));
                                if (skip == 0)
                                {
                                    showSearchResultsView();
                                }
                                else if (searchedResultFragment != null)
                                {
                                    searchedResultFragment.notifyResultsAdded();
                                }

                            }
                            catch (Exception e)
                            {
                                startGoogleSearch();
                            }
                        }

                        @Override
                        public void onFailure(Call<BingSearchResponse> call, Throwable t)
                        {
                            startGoogleSearch();
                        }
                    });
                }
                catch (Exception ex)
                {
                    startGoogleSearch();

                    ex.printStackTrace();
                }
            }
        };
    }

    /**
     * Pops the results screen if it is on top, then loads a Google search for whatever the URL
     * field holds; encoding errors are only logged.
     */
    private void startGoogleSearch()
    {
        if (getCurrentFragmentName().equalsIgnoreCase(SearchedResultFragment.class.getSimpleName()))
        {
            popCurrentFragment();
        }

        String query = urlEditText.getText().toString().trim();
        try
        {
            URL url = new URL("https://www.google.com/search?q=" + URLEncoder.encode(query, "UTF-8"));
            loadUrl(true, url.toString());
            if (urlWebView.getVisibility() == View.GONE)
            {
                urlWebView.setVisibility(View.VISIBLE);
            }
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Requests a rating for one search hit. Out-of-range indexes and hits that already have a
     * result are skipped. Without a purchase or scans left, the row is marked to offer a purchase
     * instead. The block time comes from the plist, 0 when empty.
     */
    @Override
    public void checkSafety(int index)
    {

        SearchResult result;
        try
        {
            result = searchResults.get(index);
        }
        catch (IndexOutOfBoundsException ex)
        {

            return;
        }

        if (result.safetyResult != null)
        {
            return;
        }
        String rmBlocksecs = PlistHelper.getInstance().getUserLocalDb();
        if (!UserPref.getInstance().getSafeSearchPurchase() && NativeHelper.getInstnace().getScanRemain() <= 0)
        {
            if (searchedResultFragment != null)
            {
                searchedResultFragment.updateSafetyRatingAppPurchaseFalse(index);
            }
            return;
        }

        safetyHandler.post(getSafetyReport(safetyService, result.url, index, 0, 1, TextUtils.isEmpty(rmBlocksecs) ? 0 : Integer.parseInt(rmBlocksecs)));
    }

    /**
     * Loads only when asked to and no navigation press is pending; either way the bars and URL
     * text are refreshed and the navigation flag cleared. So a navigation press suppresses exactly
     * one load.
     */
    private void loadUrl(boolean resetOmnibar, String url)
    {

        if (resetOmnibar && !isNavigationPresssed)
        {
            currentUrl = url;
            Logger.logE(TAG, "Loading url ");
            urlWebView.loadUrl(currentUrl);
        }
        setBottomBars((FragmentHome) this, true);
        setUrlEditText(urlWebView.getUrl(), false);
        isNavigationPresssed = false;
    }

    /**
     * Empty and about:blank show as an empty field. A forced update always writes, while a normal
     * update is skipped during editing so the user's typing is not overwritten.
     */
    private void setUrlEditText(String url, boolean forceUpadte)
    {
        if (TextUtils.isEmpty(url) || url.equalsIgnoreCase("about:blank"))
        {
            url = "";
        }
        if (forceUpadte)
        {
            urlEditText.setText(url);
            return;
        }

        if (!isUrlInEditForm)
        {
            urlEditText.setText(url);
        }
    }

    @Override
    public void hideSoftKeyBoard()
    {
        removeUrlCleaner();
        urlEditText.clearFocus();
        showWebViewControls();
    }

    /**
     * Search engine result pages load without a check. Other URLs reset the dismissed bar and post
     * a rating request for the page itself (index -1), with the plist's block time or 0.
     */
    public void checkSafety(String url)
    {

        if (!NativeHelper.getInstnace().checkActivity(getActivity()))
        {
            return;
        }

        if (isUrlMatchesSearchEngine(url))
        {
            loadNewWithoutSafetyCheck(url);
            return;
        }
        String rmBlocksecs = PlistHelper.getInstance().getUserLocalDb();
        barGoneClicked = false;
        safetyHandler.post(getSafetyReport(safetyService, url, -1, 0, 1, TextUtils.isEmpty(rmBlocksecs) ? 0 : Integer.parseInt(rmBlocksecs)));
    }

    /**
     * Always uses a block time of 0, unlike checkSafety.
     */
    public void checkSafetyVirus(String url)
    {

        safetyHandler.post(getSafetyReport(safetyService, url, -1, 0, 1, 0));
    }


    /**
     * Wraps one rating request in a Runnable; a parent of 0 is sent as no parent id. An
     * unsuccessful or empty response loads the URL unchecked. A good body goes to
     * successfulSafetyResultReceived and updates the scan counter, and for a rescan it is also
     * saved to this tab's row. A network failure clears the report and loads unchecked, or for a
     * rescan saves an empty result and refreshes the tracker button. For a search-result row
     * (index not -1) a failed or empty answer loads nothing and leaves the row unrated.
     */
    private Runnable getSafetyReport(final SafetyService safetyService, final String url, final int index, final int parent, final int apiversion, final int rmBlockSecs)
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                isSafetyResultFetching = true;
                String parentId = parent == 0 ? null : Integer.toString(parent);
                final Call call = safetyService.getSafetyReport(url, parentId, apiversion, rmBlockSecs);
                Logger.logE(TAG, "safety url " + call.request().url().toString() + url);
                call.enqueue(new Callback<SafetyResult>()
                {
                    @Override
                    public void onResponse(Call<SafetyResult> call, final Response<SafetyResult> response)
                    {

                        // The fetching flag is cleared before dismissLoader, otherwise
                        // dismissLoader would keep the loader up.
                        isSafetyResultFetching = false;
                        dismissLoader();
                        if (response == null || !response.isSuccessful() || response.code() != 200)
                        {
                            if (index == -1)
                            {
                                loadUrl(true, url);
                                setReportReferences();
                            }
                        }
                        else
                        {

                            if (response.body() == null || response.body().toString().length() <= 0)
                            {
                                if (index == -1)
                                {
                                    loadUrl(true, url);
                                    setReportReferences();
                                }
                            }
                            else
                            {
                                if (vtScan)
                                {
                                    DbHelper.getInstnace().updateOldTab(response.body(), urlWebView.getTitle(), url, isPrivate, id);
                                }
                                successfulSafetyResultReceived(response.body(), index);
                                updateSafeScanCount();
                            }
                        }

                        if (vtScan)
                        {
                            vtScan = false;
                        }

                    }

                    @Override
                    public void onFailure(Call<SafetyResult> call, Throwable t)
                    {
                        isSafetyResultFetching = false;
                        currentSafetyResult = null;
                        isReportAvailable = false;
                        if (!vtScan)
                        {
                            if (index == -1)
                            {
                                loadNewWithoutSafetyCheck(url);
                            }
                        }
                        else
                        {
                            vtScan = false;
                            DbHelper.getInstnace().updateOldTab(null, urlWebView.getTitle(), url, isPrivate, id);
                            setTrackFab(trackerHelper != null ? trackerHelper.getTrackerCount() : 0);

                        }

                        dismissLoader();
                    }
                });
            }
        };
    }


    /**
     * A null result counts as an API failure. An "invalid" rating that is not overloaded leaves a
     * search row unrated; for the page it has two
     * cases: a status mentioning "invalid" turns the URL into a search, while "queued" loads the
     * URL unchecked after one second with a toast and any other status loads it unchecked at once.
     * A search-row result is attached only if its URL
     * still matches the row. Otherwise "overloaded" counts as failure and any other result is
     * applied and loaded through loadNew.
     */
    public void successfulSafetyResultReceived(final SafetyResult localSafetyResult, final int index)
    {

        if (localSafetyResult == null)
        {
            dismissLoader();
            failedToGetReport();
            refreshTabCount();
            return;
        }

        localSafetyResult.setAttributes();
        dismissLoader();
        if (localSafetyResult.rating.equals("invalid") && !localSafetyResult.status.equals("overloaded"))
        {
            if (index != -1)
            {
                // a search-result row without a rating yet stays unrated; the list stays open
                refreshTabCount();
                return;
            }
            if (!localSafetyResult.status.toLowerCase().equalsIgnoreCase("invalid api key") && !localSafetyResult.status.toLowerCase().contains("invalid"))
            {
                if (localSafetyResult.status.equals("queued"))
                {
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            loadUrl(true, localSafetyResult.url);
                            showToast("Taking more than expected,please try again later.");
                            showWebViewControls();
                            if (isUpScrolling)
                            {
                                showHeaderTitle(false);
                            }
                        }
                    }, 1000);
                }
                else
                {
                    loadUrl(true, localSafetyResult.url);
                }
                refreshTabCount();
                return;
            }
            if (!TextUtils.isEmpty(localSafetyResult.url) && !localSafetyResult.url.equalsIgnoreCase("about:blank"))
            {
                makeDefaultSearch(localSafetyResult.url, UserPref.getInstance().getScanType());
            }
            else
            {
                showWebViewControls();
            }


            refreshTabCount();
            return;
        }
        if (index != -1)
        {
            SearchResult searchResult;
            try
            {
                searchResult = searchResults.get(index);
            }
            catch (IndexOutOfBoundsException e)
            {

                return;
            }

            if (searchResult.url.equals(localSafetyResult.url))
            {
                searchResult.safetyResult = localSafetyResult;
                if (searchedResultFragment != null)
                {
                    searchedResultFragment.safetyResultReceiver(index);
                }
            }
            refreshTabCount();
            return;
        }


        if (localSafetyResult.status.equals("overloaded"))
        {
            failedToGetReport();
        }
        else
        {
            setReportResponse(localSafetyResult);
            loadNew(localSafetyResult);
        }
        refreshTabCount();
    }


    /**
     * Only intent: and market: links are handled; other schemes are ignored.
     */
    private void redirectUrl(String address)
    {
        if (address.startsWith("intent:/"))
        {
            openAppFromURl(address);
        }

        else if (address.startsWith("market:/"))
        {
            openplayStore(address);
        }

    }

    /**
     * Opens the store link outside the app and resets the URL field and navigation buttons, since
     * the WebView does not load it.
     */
    private void openplayStore(String mUrl)
    {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl)));

        setUrlEditText("", false);
        setBackForwordClick(false, false);
        urlEditText.clearFocus();
    }

    /**
     * Only links containing "package" or "scheme" are tried. Without a launch intent, or when no
     * activity exists, the link text is searched instead. Afterwards the tab always goes back to
     * the home page.
     */
    private void openAppFromURl(String mURl)
    {
        try
        {
            if (mURl.contains("package") || mURl.contains("scheme"))
            {
                Intent intent = null;
                intent = getLauncherIntent(mURl);
                if (intent != null)
                {
                    startActivity(intent);
                }
                else
                {
                    makeDefaultSearch(mURl, UserPref.getInstance().getScanType());
                }
            }
        }
        catch (ActivityNotFoundException e)
        {
            makeDefaultSearch(mURl, UserPref.getInstance().getScanType());
        }

        setBackForwordClick(false, false);
        currentUrl = !TextUtils.isEmpty(UserPref.getInstance().getHomePage()) ? UserPref.getInstance().getHomePage() : (!TextUtils.isEmpty(PlistHelper.getInstance().getHomePage()) ? PlistHelper.getInstance().getHomePage() : "about:blank");
        loadUrl(true, currentUrl);
    }

    private Intent getLauncherIntent(String mUrl)
    {
        String packageOrScheme = "";
        if (mUrl.contains("package"))
        {
            packageOrScheme = "package";
        }
        else if (mUrl.contains("scheme"))
        {
            packageOrScheme = "scheme";
        }


        String packageName = "";
        if (mUrl.contains(";"))
        {
            String[] data = mUrl.split(";");
            if (data.length > 0)
            {
                for (String item : data)
                {
                    if (item.startsWith(packageOrScheme))
                    {
                        packageName = item;
                        break;
                    }
                }
                if (packageName.contains("="))
                {
                    packageName = packageName.substring(packageName.indexOf("=") + 1);
                }
                if (!packageName.isEmpty())
                {
                    return getActivity().getPackageManager().getLaunchIntentForPackage(packageName);
                }
            }
        }

        return null;
    }


    public void cleanUrlFirst(String url)
    {
        firstUrl = url;

        if (!(url.startsWith("http://") || url.startsWith("https://")))
        {
            firstUrl = "http://" + url;
            return;
        }

    }

    public void cleanUrl(String url)
    {
        currentUrl = url;

        if (!(url.startsWith("http://") || url.startsWith("https://")))
        {
            currentUrl = "http://" + url;
            return;
        }

    }


    public String addWwwIfRequired(String url)
    {
        if (url.startsWith("http://"))
        {
            if (!url.startsWith("http://www."))
            {
                currentUrl = url.replace("http://", "http://www.");

            }

        }
        else if (url.startsWith("https://"))
        {
            if (!url.startsWith("https://www."))
            {
                currentUrl = url.replace("https://", "https://www.");

            }
        }
        return currentUrl;
    }


    /**
     * On API 21 and newer, cookies are removed asynchronously with no callbacks and flushed. Older
     * releases use the sync manager path. Afterwards the sync manager references are re-created,
     * and saved HTTP auth logins, passwords and form data are wiped from the WebView database.
     */
    public void clearCookies()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
            privateCookieManager.removeAllCookies(null);
            normalCookieManager.removeAllCookies(null);
            normalCookieManager.removeSessionCookies(null);
            privateCookieManager.removeSessionCookies(null);

        }
        else
        {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(getActivity());
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();

            privateCookieManager.removeAllCookie();
            normalCookieManager.removeAllCookie();
            normalCookieManager.removeSessionCookie();
            privateCookieManager.removeSessionCookie();
        }


        privateCookie = CookieSyncManager.createInstance(getContext());
        normalCookie = CookieSyncManager.createInstance(getContext());

        WebViewDatabase.getInstance(getContext()).clearHttpAuthUsernamePassword();
        WebViewDatabase.getInstance(getContext()).clearUsernamePassword();
        WebViewDatabase.getInstance(getContext()).clearFormData();


    }


    /**
     * Below API 23 permissions are granted at install, so true is returned without a check.
     */
    public boolean isStoragePermissionGranted()
    {
        return !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) || (getActivity() != null && getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    public boolean isPhoneReadStatePermissionGranted()
    {
        return !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) || getActivity().checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }


    @Override
    public void onPause()
    {
        super.onPause();
        VpnStatus.removeByteCountListener(this);

    }

    @Override
    public void onStop()
    {
        super.onStop();

    }

    /**
     * Shows a startup message only when the notification plist defines one under
     * notifications/channels.
     */
    private void showOptionalMsg()
    {
        String optionalMessage = Utils.getNotificationPlistvalue("notifications", "channels", "optional_message");
        if (!TextUtils.isEmpty(optionalMessage))
        {
            new AppEndDialogueBuilder(getActivity()).setMessage(optionalMessage).show();
        }
    }

    /**
     * Binds every view by id; all other setup assumes this has run. The fragment becomes the URL
     * field's delegate and the click handler for the menu buttons, so handleClick receives their
     * clicks.
     */
    private void setReferences(View view)
    {
        home = (ViewGroup) view.findViewById(R.id.home);
        urlWebView = (VideoEnabledWebView) view.findViewById(R.id.urlWebView);
        header = (ViewGroup) view.findViewById(R.id.header);
        searchIcon = (ImageView) view.findViewById(R.id.searchIcon);
        iv_tabsopened = (ImageView) view.findViewById(R.id.iv_tabsopened);
        iv_vpn = (ImageView) view.findViewById(R.id.iv_vpn);
        btn_cancel = (TextView) view.findViewById(R.id.btn_cancel);
        progressbar1 = (ProgressBar) view.findViewById(R.id.progressbar1);
        progressbar2 = (ProgressBar) view.findViewById(R.id.progressbar2);
        webViewControls = (ViewGroup) view.findViewById(R.id.webViewControls);
        headerCover = (TextView) view.findViewById(R.id.header_cover);
        ll_urlview = (LinearLayout) view.findViewById(R.id.ll_urlview);
        rl_urlview = (RelativeLayout) view.findViewById(R.id.rl_urlview);
        urlEditText = (UrlEditText) view.findViewById(R.id.urlEditText);
        iv_refresh = (ImageView) view.findViewById(R.id.iv_refresh);
        urlCleaner = (ImageView) view.findViewById(R.id.img_clear_url);
        iv_menu_icon = (ImageView) view.findViewById(R.id.iv_settings);
        txt_tabCount = (TextView) view.findViewById(R.id.txt_tabcount);
        backButton = (ImageView) view.findViewById(R.id.backButton);
        forwardButton = (ImageView) view.findViewById(R.id.forwardButton);
        urlEditText.delegate = this;
        iv_vpn.setOnClickListener(this);
        iv_refresh.setOnClickListener(this);
        urlCleaner.setOnClickListener(this);
        txt_tabCount.setVisibility(View.VISIBLE);
        webViewContainer = (RelativeLayout) view.findViewById(R.id.webViewContainer);
        txt_webloadError = (TextView) view.findViewById(R.id.txt_webload_error);
        scanningViewContainer = (ViewGroup) view.findViewById(R.id.scanningViewContainer);
        scanningVideo = (VideoView) view.findViewById(R.id.scanningVideo);
        cancelScanContainer = (ViewGroup) view.findViewById(R.id.cancelScanContainer);
        cancelButton = (ViewGroup) view.findViewById(R.id.cancelButton);
        iv_menu_bookmark = (ImageView) view.findViewById(R.id.iv_bookmark);
        iv_menu_vpn = (ImageView) view.findViewById(R.id.iv_connection);
        rl_menu_tracker = (RelativeLayout) view.findViewById(R.id.rl_tracker);
        view_drawer_bottom = (LinearLayout) view.findViewById(R.id.view_drawer_bottom);
        tvTrackerCount = (TextView) view.findViewById(R.id.tv_tracker);
        tvTrackerCount.setTypeface(null, Typeface.BOLD);
        iv_menu_home = (ImageView) view.findViewById(R.id.iv_home);
        iv_menu_home.setOnClickListener(this);
        rl_menu_tracker.setOnClickListener(this);
        setTrackerLayout();
        view.findViewById(R.id.iv_bookmark).setOnClickListener(this);
        view.findViewById(R.id.iv_connection).setOnClickListener(this);
        view.findViewById(R.id.iv_tabsopened).setOnClickListener(this);
        view.findViewById(R.id.iv_settings).setOnClickListener(this);
        view.findViewById(R.id.backButton).setOnClickListener(this);
        view.findViewById(R.id.forwardButton).setOnClickListener(this);
    }

    /**
     * The plist switch decides whether the tracker menu item is usable; disabled means half
     * opacity and no clicks.
     */
    private void setTrackerLayout()
    {
        if (PlistHelper.getInstance().getIsTrackerEnabled())
        {
            rl_menu_tracker.setAlpha(1f);
            rl_menu_tracker.setClickable(true);
        }
        else
        {
            rl_menu_tracker.setAlpha(.5f);
            rl_menu_tracker.setClickable(false);
        }
    }

    /**
     * Routes every WebView navigation through the safety logic and keeps the tab, history, title,
     * cookie, tracker and back/forward state in step with the page.
     */
    private class UrlOverrideWebViewClient extends WebViewClient
    {
        @Override
        public void onLoadResource(WebView view, String url)
        {
            super.onLoadResource(view, url);
        }

        /**
         * The page URL, not the auth host, is passed on, because the login dialog reloads it after
         * sending the credentials.
         */
        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm)
        {
            showLoginAlertDialog(handler, view.getUrl().toString());
        }

        /**
         * Intercepts every link the page follows. The first call after an omnibar load fixes the
         * chain's domain, and later calls flag same-domain redirects. Non-web URLs that an
         * installed app can open are handed to it; web URLs are checked or loaded. Returning true
         * means the WebView never loads a link on its own.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            Logger.logE("qwerty", view.getHitTestResult() + "");
            isPagetRedirected = true;
            isNavigationPresssed = false;
            removeUrlCleaner();
            counter_url++;

            String domainname = "";
            hideKeyboard(home);
            cleanUrl(url);
            try
            {
                if (counter_url == 1)
                {
                    cleanUrlFirst(url);
                    mydomainame = getDomainName(firstUrl);
                }
                domainname = getDomainName(url);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            if (counter_url >= 1)
            {
                if (mydomainame.trim().equalsIgnoreCase(domainname))
                {
                    AppLog.printLog("Same Domain", "Same Domain");
                    sameDomain = true;
                }
            }

            // Links that are neither web URLs nor openable by an app are dropped silently.
            if (!Patterns.WEB_URL.matcher(url).matches() && checkApplaunch(url))
            {
                redirectUrl(url);
            }
            else if (Patterns.WEB_URL.matcher(url).matches())
            {
                boolean shouldSkip = canSafeSearched();
                if (shouldSkip)
                {
                    checkSafety(url);
                }
                else
                {
                    loadUrl(true, url);
                }
            }

            return true;
        }

        /**
         * Updates the header, lock icon, bookmark and title for the new page, then makes sure a
         * tab row exists. A new tab creates one; an existing tab whose row was deleted gets a new
         * one; otherwise the row is updated. Cookies, visibility and theme follow. The progress
         * color is re-applied 1.5 seconds later.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            Logger.logE(TAG, "Timer  onPageStarted " + System.currentTimeMillis());
            isPagetRedirected = true;
            setHomeIcon(!TextUtils.isEmpty(url) && url.equals(UserPref.getInstance().getHomePage()));
            setUrlEditText(url, false);
            setHttpsLock(url);

            setBookMark(ifBookMark());

            setTitle(view.getTitle());
            String title = view.getTitle() != null ? view.getTitle() : "";

            // Runs before the row is written so this fragment is registered under its tab id in
            // the fragment map.
            fixTabId();

            if (newTab)
            {
                id = DbHelper.getInstnace().addNewTab(currentSafetyResult, title, isPrivate);
                newTab = false;
                updateFragmentId((FragmentHome) ParentHomeFragment.this, id);
            }
            else
            {


                if (DbHelper.getInstnace().getTabHistoy(id) == null)
                {
                    id = DbHelper.getInstnace().addNewTab(currentSafetyResult, title, isPrivate);
                    updateFragmentId((FragmentHome) ParentHomeFragment.this, id);
                }
                else
                {
                    DbHelper.getInstnace().updateOldTab(currentSafetyResult, title, url, isPrivate, id);

                }

            }


            currentUrl = url;
            urlTitle = view.getTitle();

            manageCookie(url);
            index = 0;

            if (webViewContainer.getVisibility() == View.GONE || urlWebView.getVisibility() == View.GONE)
            {
                webViewContainer.setVisibility(View.VISIBLE);
                urlWebView.setVisibility(View.VISIBLE);
            }

            setTheme();
            setUrlEditText(url, false);
            refreshTabCount();

            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    setProgressbarColor(UserPref.getInstance().getSafeScanEnabled());
                }
            }, 1500);

        }

        /**
         * With tracker blocking on, any request whose URL contains a stored tracker URL gets an
         * empty text/css response. The tracker table is read from the database on every request.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            if (GlobalVariables.blockTracking && UserPref.getInstance().getTracker())
            {
                List<Tracker> list = AnalyticsApplication.daoSession.getTrackerDao().loadAll();
                if (list != null && list.size() > 0)
                {
                    for (Tracker tracker : list)
                    {
                        if (url.contains(tracker.getUrl()))
                        {
                            return new WebResourceResponse("text/css", "UTF-8", null);
                        }

                    }

                }
            }


            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Tracker detection starts once the page is first visible rather than when it finishes, so
         * slow pages still get scanned.
         */
        @Override
        public void onPageCommitVisible(WebView view, String url)
        {
            super.onPageCommitVisible(view, url);
            Logger.logE(TAG, "Timer  onPageCommitVisible " + System.currentTimeMillis());
            findTrackerUsingScript(url);
            dismissLoader();
        }

        /**
         * Saves the finished page to the tab row and web history with its report and title. An
         * about:blank page creates the tab row here if none exists and adds it to the fragment
         * map. The bookmark icon is refreshed for the final URL.
         */
        @Override
        public void onPageFinished(WebView view, String url)
        {
            Logger.logE(TAG, "Timer  onPageFinished " + System.currentTimeMillis());
            urlTitle = view.getTitle();
            currentUrl = url;
            isPagetRedirected = false;
            defaultOnPageFinished(url);
            if (!url.equals("about:blank"))
            {
                setTitle(view.getTitle());

                String title = view.getTitle() != null ? view.getTitle() : "";
                DbHelper.getInstnace().updateOldTab(currentSafetyResult, title, url, isPrivate, id);
                DbHelper.getInstnace().addToWebHistory(currentSafetyResult, title, url, isPrivate, vtScan);
            }
            else
            {
                if (newTab)
                {
                    id = DbHelper.getInstnace().addNewTab(currentSafetyResult, "", isPrivate);
                    newTab = false;
                    addToFragmentMap();

                }
                else
                {
                    DbHelper.getInstnace().updateOldTab(currentSafetyResult, "", url, isPrivate, id);
                }

                refreshTabCount();

            }

            setBookMark(ifBookMark());
            Logger.logE(TAG, "onPageStartedFinished");


        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {

            Logger.logE(TAG, "onReceivedError " + description + "error code " + errorCode);
            if (description.contains("ERR_NAME_NOT_RESOLVED") || description.contains("Couldn't find the URL"))
            {
                if (!failingUrl.equals(addWwwIfRequired(failingUrl)))
                {
                    loadUrl(true, addWwwIfRequired(failingUrl));
                    return;
                }

                toggleErrorScreen(true);
            }
            if ((description.contains("ERR_UNKNOWN_URL_SCHEME") || description.contains("ERR_TIMED_OUT")) && !failingUrl.contains("about:blank"))
            {
                toggleErrorScreen(true);
            }

            dismissLoader();

        }

        /**
         * Shows the SSL warning and waits for the user. Proceeding accepts the certificate.
         * Declining cancels the load, and if no earlier history entry exists the lookup throws, so
         * the tab goes to the saved home page or the plist one.
         */
        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error)
        {
            showWarnigFragmnet(error.getUrl(), error, new FragmentWarning.WarningCallback()
            {
                @Override
                public void continuePage(boolean shouldContinue)
                {
                    if (shouldContinue)
                    {
                        handler.proceed();
                        return;
                    }
                    handler.cancel();
                    WebBackForwardList webBackForwardList = urlWebView.copyBackForwardList();
                    try
                    {
                        // The value is discarded; the lookup only tests whether a previous entry
                        // exists.
                        webBackForwardList.getItemAtIndex(webBackForwardList.getCurrentIndex() - 1).getUrl();

                    }
                    catch (Exception e)
                    {
                        if (!TextUtils.isEmpty(UserPref.getInstance().getHomePage()))
                        {
                            omnibarResults(UserPref.getInstance().getHomePage());

                        }
                        else
                        {
                            omnibarResults(PlistHelper.getInstance().getHomePage());
                        }
                    }

                }
            });
        }

        /**
         * Newer-API form of the error callback with the same rules, reading the URL from the
         * request. It also fires for a page's images and scripts; only the page itself retries
         * or shows the error screen.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {
            String errorCode = error.getDescription().toString();
            Logger.logE(TAG, "onReceivedError " + errorCode);
            if (request.isForMainFrame() && (error.getDescription().toString().contains("ERR_NAME_NOT_RESOLVED") || error.getDescription().toString().contains("Couldn't find the URL")))
            {
                if (!request.getUrl().toString().equals(addWwwIfRequired(request.getUrl().toString())))
                {
                    loadUrl(true, addWwwIfRequired(request.getUrl().toString()));
                    return;
                }
                toggleErrorScreen(true);
            }
            if (request.isForMainFrame() && (error.getDescription().toString().contains("ERR_UNKNOWN_URL_SCHEME") || error.getDescription().toString().contains("ERR_TIMED_OUT"))
                    && !request.getUrl().toString().contains("about:blank"))
            {
                toggleErrorScreen(true);
                Logger.logE(TAG, "onReceivedError");

            }

            dismissLoader();
        }

        /**
         * For every non-blank visit, raises reportIndex to the highest history index seen and
         * recomputes the back/forward targets.
         */
        @Override
        public void doUpdateVisitedHistory(WebView view, String url,
                                           boolean isReload)
        {
            try
            {
                if (!url.equals("about:blank"))
                {
                    WebBackForwardList wel = view.copyBackForwardList();
                    int index = wel.getCurrentIndex();
                    if (index == 1)
                    {
                        if (wel.getItemAtIndex(0).getUrl().equals("about:blank"))
                        {
                            index = view.copyBackForwardList().getCurrentIndex();
                        }
                    }

                    if (index > reportIndex)
                    {
                        reportIndex = index;
                    }
                    setWebViewBackforward();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }

    }

    /**
     * Reserves a default id for a new tab before its row exists. The first fragment ever fixed
     * updates the fragment map; later ones are added to it.
     */
    private void fixTabId()
    {
        if (id == null && newTab)
        {
            id = DbHelper.getInstnace().getNewDefaultId();
        }

        if (!GlobalVariables.getInstnace().isFirstFragmentIdFixed)
        {
            GlobalVariables.getInstnace().isFirstFragmentIdFixed = true;
            updateFragmentMap(id, (FragmentHome) this);

        }
        else
        {
            if (getFragmentMap() != null)
            {
                addFragmentToMap(id, (FragmentHome) this);
            }
        }
    }

    /**
     * Hides the clear button and loader, then for real pages refreshes the hint and bars. After a
     * failed load the WebView stays hidden behind the error text.
     */
    private void defaultOnPageFinished(String url)
    {
        removeUrlCleaner();
        dismissLoader();

        if (!url.equals("about:blank"))
        {
            hintVisibility();
            setBottomBars((FragmentHome) this, true);
            if (isFailour)
            {
                webViewContainer.setVisibility(View.GONE);
                urlWebView.setVisibility(View.GONE);
            }
        }


    }

    /**
     * Registers this fragment under its tab id, skipping when there is no map or no id yet.
     */
    private void addToFragmentMap()
    {
        if (getFragmentMap() == null)
        {
            return;
        }

        if (id != null)
        {
            addFragmentToMap(id, (FragmentHome) this);
        }
    }


    /**
     * Walks backward from the entry right behind the current one, while the WebView can go that
     * far, and stops at the first entry that is not about:blank; the forward side works the same
     * way. Example: history about:blank, A, B with B current gives back target A at -1. With A
     * current, back stays null and the button is disabled.
     */
    private void setWebViewBackforward()
    {
        WebBackForwardList webBackForwardList = urlWebView.copyBackForwardList();
        int i;
        backWardUrl = null;
        for (i = -1; urlWebView.canGoBackOrForward(i); i--)
        {
            if (webBackForwardList.getItemAtIndex(webBackForwardList.getCurrentIndex() + i) != null)
            {
                if (!webBackForwardList.getItemAtIndex(webBackForwardList.getCurrentIndex() + i).getUrl().equals("about:blank"))
                {
                    backWardUrl = webBackForwardList.getItemAtIndex(webBackForwardList.getCurrentIndex() + i).getUrl();
                    Logger.logE("tag", "first non empty" + backWardUrl);
                    backwardIndex = i;
                    break;
                }
            }
        }

        forwarUrl = null;
        for (i = 1; urlWebView.canGoBackOrForward(i); i++)
        {
            if (webBackForwardList.getItemAtIndex(webBackForwardList.getCurrentIndex() + i) != null)
            {
                if (!webBackForwardList.getItemAtIndex(webBackForwardList.getCurrentIndex() + i).getUrl().equals("about:blank"))
                {
                    forwarUrl = webBackForwardList.getItemAtIndex(webBackForwardList.getCurrentIndex() + i).getUrl();
                    forwardIndex = i;
                    Logger.logE("tag", "first non empty" + forwarUrl);
                    break;
                }
            }

        }

        if (forwarUrl == null && backWardUrl == null)
        {
            setBackForwordClick(false, false);
        }
        else if (!TextUtils.isEmpty(backWardUrl) && TextUtils.isEmpty(forwarUrl))
        {
            setBackForwordClick(true, false);
        }
        else if (!TextUtils.isEmpty(forwarUrl) && TextUtils.isEmpty(backWardUrl))
        {
            setBackForwordClick(false, true);
        }
        else if (!TextUtils.isEmpty(backWardUrl) && !TextUtils.isEmpty(forwarUrl))
        {
            setBackForwordClick(true, true);
        }

    }

    /**
     * HTTPS pages get a semi-transparent lock icon (alpha 170 of 255) with padding; other pages
     * get none. The text is always white.
     */
    private void setHttpsLock(String url)
    {
        if (NativeHelper.getInstnace().checkContext(getContext()))
        {
            if (url.startsWith("https"))
            {
                Drawable lockIcon = ResourceHelper.getInstance().getDrawable(R.drawable.password);
                lockIcon.setAlpha(170);
                urlEditText.setCompoundDrawablesWithIntrinsicBounds(lockIcon, null, null, null);
                urlEditText.setCompoundDrawablePadding(25);
            }
            else
            {
                urlEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                urlEditText.setCompoundDrawablePadding(0);
            }
        }
        urlEditText.setTextColor(Color.WHITE);
    }

    /**
     * Adds this session's traffic in both directions to the stored total and checks it against the
     * limit, only while the VPN is active.
     */
    @Override
    public void updateByteCount(long in, long out, long diffIn, long diffOut)
    {
        TrafficController trafficController = TrafficController.getInstance(TalretorVPNApplication.getInstance());
        long total = in + out + trafficController.getTraffic();
        long trafficLimit = trafficController.getTrafficLimit();

        if (TalretorVPNApplication.getInstance() != null)
        {
            if (VpnUtil.isVpnActive(TalretorVPNApplication.getInstance().getApplicationContext()))
            {
                checkIfLimitExceds(total, trafficLimit);
            }
        }


    }

    /**
     * Disconnects through the main activity fragment, only when one is registered.
     */
    private void stopVpn()
    {
        if (GlobalVariables.getInstnace().mainActivityFragment != null)
        {
            NativeHelper.getInstnace().showToast(getContext(), "Disconnecting VPN, Data limit reached", Toast.LENGTH_SHORT);
            GlobalVariables.getInstnace().mainActivityFragment.disconnectService();
        }
    }

    /**
     * A limit of 0 or less means no limit. The usage percentage is kept to two decimals: 1,001 of
     * 1,000 gives 100.1, so the VPN stops. The icon, disconnect and upgrade dialog then run on the
     * UI thread.
     */
    private void checkIfLimitExceds(long usage, long trafficLimit)
    {
        if (trafficLimit > 0)
        {
            double percent = Math.floor(((double) usage * 100 / (double) trafficLimit * 100)) / 100;

            if (percent >= 100)
            {
                if (!NativeHelper.getInstnace().checkActivity(getActivity()))
                {
                    return;
                }
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setVpnIcon();
                        stopVpn();
                        showUpgradeBarIfRequired();
                    }
                });
            }
        }

    }

    /**
     * Hiding the title shows the tabs icon and hides the controls, URL field and count; showing it
     * does the reverse.
     */
    private void showHeaderTitle(boolean shouldHide)
    {
        int urlHintDisplay = shouldHide ? View.GONE : View.VISIBLE;
        iv_tabsopened.setVisibility(shouldHide ? View.VISIBLE : View.INVISIBLE);
        webViewControls.setVisibility(urlHintDisplay);
        ll_urlview.setVisibility(urlHintDisplay);
        txt_tabCount.setVisibility(urlHintDisplay);
    }


    /**
     * Slides the header and bottom bar in and the WebView down over 250 ms, and swaps to the
     * header's progress bar. The bottom margin is set 500 ms later, after the animations end.
     */
    public void showHeader()
    {
        if (!NativeHelper.getInstnace().checkActivity(getActivity()))
        {
            return;
        }
        progressbar2.setVisibility(View.GONE);
        progressbar1.setVisibility(View.VISIBLE);
        AnimationHelper.getInstance().buildAnimationSet(getActivity(), 250, AnimationHelper.getInstance().buildAnimation(header, -mParallaxImageHeight, 0)).start();
        urlHeaderShowing = true;
        AnimationHelper.getInstance().buildAnimationSet(getActivity(), 250, AnimationHelper.getInstance().buildAnimation(view_drawer_bottom, drawerBottomBarHeight, 0)).start();
        AnimationHelper.getInstance().buildAnimationSet(getActivity(), 250, AnimationHelper.getInstance().buildAnimation(urlWebView, 0, mParallaxImageHeight)).start();
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                params.setMargins(0, 0, 0, drawerBottomBarHeight);
                webViewContainer.setLayoutParams(params);
            }
        }, 500);
        GlobalVariables.getInstnace().isDrawerBottomShowing = true;
        refreshDisplayHeight();

    }

    /**
     * Hides the header only once the page has scrolled past its full height. It swaps to the other
     * progress bar, slides the header up and the bar down, and removes the container's bottom
     * margin at once.
     */
    public void hideUrlHeader()
    {
        if (mScrollY < mParallaxImageHeight)
        {
            return;
        }
        progressbar1.setVisibility(View.GONE);
        progressbar2.setVisibility(View.VISIBLE);

        if (!NativeHelper.getInstnace().checkActivity(getActivity()))
        {
            return;
        }
        urlHeaderShowing = false;

        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
            }
        }, 10);

        AnimationHelper.getInstance().buildAnimationSet(getActivity(), 250, AnimationHelper.getInstance().buildAnimation(header, 0, -mParallaxImageHeight)).start();

        AnimationHelper.getInstance().buildAnimationSet(getActivity(), 250, AnimationHelper.getInstance().buildAnimation(urlWebView, mParallaxImageHeight, 0)).start();
        AnimationHelper.getInstance().buildAnimationSet(getActivity(), 250, AnimationHelper.getInstance().buildAnimation(view_drawer_bottom, 0, drawerBottomBarHeight)).start();

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(0, 0, 0, 0);
        webViewContainer.setLayoutParams(params);
        GlobalVariables.getInstnace().isDrawerBottomShowing = false;
        refreshDisplayHeight();

    }

}
