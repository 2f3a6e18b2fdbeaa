/*
 * Robolectric tests that open the browser's home activity and use it as a user would: entering
 * text in the URL bar, tapping buttons, answering dialogs, and feeding the WebView's clients the
 * callbacks a real page would produce. Before each test the app's singletons are cleared, tips are
 * marked shown, the config is loaded, and the activity is set up and given time until the home
 * page has loaded and a dialog has appeared, which is then dismissed; the current tab is read only
 * after that. Checks read the shadow WebView's last loaded URL, the fragment in the main
 * container, the text of the latest dialog, stored preferences and database rows. Waiting helpers
 * poll AppHost.settle in 50 ms steps with a cap, so a test waits for asynchronous work without
 * hanging. After each test the activity is paused, stopped and destroyed.
 */
package com.talretor.securebrowser.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import com.talretor.securebrowser.AppHost;
import com.talretor.securebrowser.R;
import com.talretor.securebrowser.activity.HomeActivity;
import com.talretor.securebrowser.eventbus_pojo.UploadingMsg;
import com.talretor.securebrowser.fragment.FragmentHistory;
import com.talretor.securebrowser.fragment.FragmentHome;
import com.talretor.securebrowser.fragment.FragmentNormalWebView;
import com.talretor.securebrowser.fragment.FragmentReport;
import com.talretor.securebrowser.fragment.FragmentSetting;
import com.talretor.securebrowser.fragment.FragmentTabs;
import com.talretor.securebrowser.fragment.FragmentTrackerList;
import com.talretor.securebrowser.fragment.FragmentWarning;
import com.talretor.securebrowser.fragment.ParentHomeFragment;
import com.talretor.securebrowser.fragment.SearchedResultFragment;
import com.talretor.securebrowser.helpers.DbHelper;
import com.talretor.securebrowser.helpers.GlobalVariables;
import com.talretor.securebrowser.helpers.PlistHelper;
import com.talretor.securebrowser.helpers.TipScreenHelper;
import com.talretor.securebrowser.helpers.sharedpref.UserPref;
import com.talretor.securebrowser.vpn.ui.main.VpnActivity;
import com.talretor.securebrowser.vpn.util.TalretorVpnPrefs;
import com.talretor.securebrowser.vpn.util.TrafficController;

import de.blinkt.openvpn.core.VpnStatus;
import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.Arrays;
import java.util.Objects;

/** The browser's jobs, each from the screen the user works in, with the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class BrowserJobsTest {
    /**
     * Set anew by openBrowser for every test; tab and web are the current home tab and its
     * WebView, and privateTabAsksBeforeBookmarking replaces both when a private tab opens.
     */
    ActivityController<HomeActivity> controller;
    HomeActivity home;
    ParentHomeFragment tab;
    WebView web;

    /** Before the Application starts, so every base URL it builds points at the replacement server. */
    @BeforeClass
    public static void startServer() throws Exception {
        AppHost.server();
    }

    @Before
    public void openBrowser() throws Exception {
        // A fresh process: the app's singletons bind to this test's Application again.
        for (Class<?> single : new Class<?>[]{UserPref.class, GlobalVariables.class, TipScreenHelper.class})
            ReflectionHelpers.setStaticField(single, "instance", null);
        // Set before the activity is built, so its start already sees the tips as shown.
        UserPref.getInstance().setIsTipShown(true);
        // Loaded before the activity is built, since the about and rate screens read their URLs
        // from PlistHelper.
        PlistHelper.getInstance().loadConfig(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        web = home.findViewById(R.id.urlWebView);
        // The home page loads and the app-status message of the first start arrives; the user closes it.
        for (int i = 0; i < 100 && (shadowOf(web).getLastLoadedUrl() == null || ShadowDialog.getLatestDialog() == null); i++)
            AppHost.settle(50);
        // If no dialog ever appeared, getLatestDialog returns null and this line throws
        // NullPointerException.
        ShadowDialog.getLatestDialog().dismiss();
        // Read only after start-up has settled, because the current home fragment is set while the
        // activity starts.
        tab = GlobalVariables.getInstnace().currentHomeFragment;
    }

    @After
    public void closeBrowser() {
        // Runs the rest of the lifecycle so this activity is destroyed before the next test builds
        // a new one.
        controller.pause().stop().destroy();
    }

    /** Text of every visible TextView under the view, joined by "|". */
    static String shown(View view) {
        // A hidden view hides its whole subtree, so none of its children are visited; INVISIBLE
        // counts as hidden as much as GONE.
        if (view.getVisibility() != View.VISIBLE) return "";
        // Each visible TextView adds its text and a separator, even when the text is empty; a
        // visible layout holding TextViews "A" and "B" gives "A|B|".
        StringBuilder text = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "|" : "");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) text.append(shown(((ViewGroup) view).getChildAt(i)));
        return text.toString();
    }

    static String dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Empty when no dialog was ever shown or the latest one is no longer showing, so contains
        // checks on it then fail; otherwise the visible text of the dialog's whole window.
        return d == null || !d.isShowing() ? "" : shown(d.getWindow().getDecorView());
    }

    Fragment top() {
        // Screens replace one another in this container, so tests compare its fragment before and
        // after an action.
        return home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    String str(int id) {
        return home.getString(id);
    }

    /** Enters the text in the URL bar and waits (5 s at most) until a page loads or a screen opens. */
    void enter(String text) throws InterruptedException {
        // The last URL and the current screen are taken before the entry, so the loop below can
        // tell when either changes.
        String before = shadowOf(web).getLastLoadedUrl();
        Fragment screen = top();
        tab.omnibarResults(text);
        // Up to 100 rounds of 50 ms; it stops at the first new URL or new fragment, and reaching
        // the cap is not an error, leaving the caller's assertions to decide.
        for (int i = 0; i < 100 && screen == top() && Objects.equals(before, shadowOf(web).getLastLoadedUrl()); i++)
            AppHost.settle(50);
        // Another 100 ms lets work queued right after the change finish before the caller asserts.
        AppHost.settle(100);
    }

    void click(int id) {
        home.findViewById(id).performClick();
        // idle runs every task already queued on the main looper, so effects the click posts are
        // in place when click returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user scrolls the page a little: the WebView reports the scroll as a device does. */
    View verdictBar() {
        // onScrollChanged is protected on View, so it is called by reflection with l=0, t=10,
        // oldl=0, oldt=0: a 10 px vertical scroll from the top.
        ReflectionHelpers.callInstanceMethod(View.class, web, "onScrollChanged", ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 10), ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // Looked up after idling, so callers read the bar's visibility once the scroll has been
        // handled.
        return home.findViewById(R.id.report_container);
    }

    @Test
    public void addressIsCheckedThenLoadedAndTextSearchesTheChosenEngine() throws Exception {
        // In these tests getSafeScanRemain goes up by one per scan, so it counts scans used; the
        // check confirms that checking the address used exactly one scan.
        int scansUsed = UserPref.getInstance().getSafeScanRemain();
        enter("example.com");
        // A bare host is given the http scheme before it loads.
        assertEquals("http://example.com", shadowOf(web).getLastLoadedUrl());
        assertEquals(scansUsed + 1, UserPref.getInstance().getSafeScanRemain());

        // Scan type 3 selects the engine whose search URL is expected next; the space in the query
        // is encoded as +.
        UserPref.getInstance().setScanType(3);
        enter("open source");
        assertEquals("https://search.yahoo.com/search?p=open+source", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void dangerousPageShowsTheWarningNotThePageAndProceedLoadsIt() throws Exception {
        String before = shadowOf(web).getLastLoadedUrl();
        enter("malware.testing.example");
        assertTrue(top() instanceof FragmentWarning);
        assertEquals(before, shadowOf(web).getLastLoadedUrl());
        assertTrue(shown(top().getView()).contains("malware.testing.example"));

        // Proceeding loads the host, with http added, that the warning had held back.
        click(R.id.btn_warning_proceed);
        assertEquals("http://malware.testing.example", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void sslErrorAsksFirstAndGoingBackCancelsTheLoad() throws Exception {
        // answer[0] records proceed and answer[1] records cancel; an array lets the anonymous
        // handler write back into the test.
        boolean[] answer = new boolean[2];
        SslErrorHandler handler = new SslErrorHandler() {
            public void proceed() { answer[0] = true; }
            public void cancel() { answer[1] = true; }
        };
        // An expired-certificate error with no certificate object, for an https address.
        SslError error = new SslError(SslError.SSL_EXPIRED, (SslCertificate) null, "https://expired.example/");
        shadowOf(web).getWebViewClient().onReceivedSslError(web, handler, error);
        shadowOf(Looper.getMainLooper()).idle();
        // The error opens the warning screen instead of being decided at once; the handler stays
        // untouched until the user chooses.
        assertTrue(top() instanceof FragmentWarning);

        click(R.id.btn_warning_back);
        // Only cancel was called, never proceed.
        assertTrue(answer[1] && !answer[0]);
    }

    @Test
    public void suspiciousPageShowsItsVerdictAndTheBarOpensTheScanDetails() throws Exception {
        enter("suspicious.testing.example");
        assertEquals("http://suspicious.testing.example", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, verdictBar().getVisibility());

        // The report button on the verdict bar opens the scan details screen in the container.
        click(R.id.reportButton);
        assertTrue(top() instanceof FragmentReport);
    }

    /** The verdict bar goes after its time, on close and on a swipe, which does not open the report. */
    @Test
    public void verdictBarHidesOnCloseAndAfterItsTime() throws Exception {
        // With RmSecs set to 2, idling 3 s of Robolectric time lets the bar's timer run and hide
        // it.
        UserPref.getInstance().setRmSecs(2);
        enter("example.com");
        assertEquals(View.VISIBLE, verdictBar().getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, home.findViewById(R.id.report_container).getVisibility());

        // A second address brings the bar back, and the close button hides it at once.
        enter("wikipedia.org");
        assertEquals(View.VISIBLE, verdictBar().getVisibility());
        click(R.id.lyt_safety_close);
        assertEquals(View.GONE, home.findViewById(R.id.report_container).getVisibility());

        enter("example.com");
        assertEquals(View.VISIBLE, verdictBar().getVisibility());
        View button = home.findViewById(R.id.reportButton);
        // A hand-built gesture on the report button: down at x=10, then move and up at x=310 with
        // y=10, a 300 px horizontal drag.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, action == MotionEvent.ACTION_DOWN ? 10 : 310, 10, 0));
        // One second later the report screen has not opened and the bar is gone, so the drag was
        // handled as a swipe and not as a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(top() instanceof FragmentReport);
        assertEquals(View.GONE, home.findViewById(R.id.report_container).getVisibility());
    }

    @Test
    public void shieldOffersRescanOrSafeScanOrForcesUpgrade() throws Exception {
        enter("example.com");
        click(R.id.iv_connection);
        // With scans left, tapping the shield asks whether to rescan, and accepting uses one more
        // scan.
        assertTrue(dialog().contains(str(R.string.would_you_like_rescan)));
        int scansUsed = UserPref.getInstance().getSafeScanRemain();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_done).performClick();
        AppHost.settle(1000);
        assertEquals(scansUsed + 1, UserPref.getInstance().getSafeScanRemain());

        // With the counter at 1000 no free scans are left, and the shield offers the upgrade
        // instead of a rescan.
        UserPref.getInstance().setSafeScanRemain(1000);
        click(R.id.iv_connection);
        assertTrue(dialog().contains(str(R.string.scan_force_update)));

        UserPref.getInstance().setSafeScanEnabled(false);
        // reset clears Robolectric's record of dialogs, so dialog() reads the dialog opened next
        // and not the upgrade one still on record.
        ShadowDialog.reset();
        click(R.id.iv_connection);
        assertTrue(dialog().contains(str(R.string.safe_scan_disable_message)));
    }

    @Test
    public void inAppSearchListsHitsFromTheServer() throws Exception {
        // Scan type 0 selects in-app search, so text opens a results list instead of loading a
        // page.
        UserPref.getInstance().setScanType(0);
        enter("private network");
        assertTrue(top() instanceof SearchedResultFragment);
        assertTrue(shown(top().getView()).contains("Virtual private network - Wikipedia"));

        AppHost.settle(500); // each row is rated
        RecyclerView rows = top().getView().findViewById(R.id.rv_search_results);
        // Tapping the first row loads that hit's link in the tab after a short settle.
        rows.getChildAt(0).performClick();
        AppHost.settle(300);
        assertEquals("https://en.wikipedia.org/wiki/Virtual_private_network", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void homeButtonStoresTheCurrentPageThenLoadsIt() throws Exception {
        enter("example.com");
        click(R.id.iv_home);
        assertTrue(dialog().contains(str(R.string.use_current_page_as_home)));
        // Confirming stores the current page's URL as the home page.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_done).performClick();
        assertEquals("http://example.com", UserPref.getInstance().getHomePage());

        enter("wikipedia.org");
        // With a home page stored, the home button loads it without asking again.
        click(R.id.iv_home);
        AppHost.settle(1000);
        assertEquals("http://example.com", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void bookmarkButtonTogglesTheBookmarkRow() throws Exception {
        enter("example.com");
        click(R.id.iv_bookmark);
        assertEquals("http://example.com", DbHelper.getInstnace().getBookmarksDao().loadAll().get(0).getUrl());
        // A second tap on the same page deletes the row instead of adding a duplicate.
        click(R.id.iv_bookmark);
        assertTrue(DbHelper.getInstnace().getBookmarksDao().loadAll().isEmpty());
    }

    @Test
    public void tabsScreenOpensANewTab() throws Exception {
        // openTabsScreen is called directly; the more-options control on that screen opens a new
        // home fragment, which must not be the original tab.
        home.openTabsScreen();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(top() instanceof FragmentTabs);
        click(R.id.iv_more_option);
        assertTrue(top() instanceof FragmentHome);
        assertNotSame(tab, top());
    }

    @Test
    public void historyListsAFinishedPage() throws Exception {
        enter("example.com");
        // The shadow WebView does not run its client's callbacks on load, so onPageFinished is
        // reported by hand for the entered page.
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://example.com");
        home.openHistoryScreen();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(top() instanceof FragmentHistory);
        AppHost.settle(200);
        assertTrue(shown(top().getView()).contains("example.com"));

        // Clearing asks first; after confirming, the history table is empty and, after a short
        // settle, the list no longer shows the page.
        top().getView().findViewById(R.id.clearHistory).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_done).performClick();
        assertTrue(DbHelper.getInstnace().getWebhistoryDao().loadAll().isEmpty());
        AppHost.settle(100);
        assertFalse(shown(top().getView()).contains("example.com"));
    }

    @Test
    public void drawerSharesAndOpensSettingsWhereChoicesAreStored() throws Exception {
        click(R.id.ll_share);
        // Share starts a chooser, and rate opens the app URL from the config as the intent's data.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(home).getNextStartedActivity().getAction());
        click(R.id.ll_rate);
        assertEquals(Uri.parse(PlistHelper.getInstance().getAppUrl()), shadowOf(home).getNextStartedActivity().getData());
        click(R.id.ll_Vpn);
        // The VPN item starts its activity only after 100 ms of Robolectric time has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(VpnActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        click(R.id.ll_settings);
        assertTrue(top() instanceof FragmentSetting);
        // The engine radio button stores scan type 2, and the safe scan switch turns safe scan
        // off; both are read back from preferences.
        click(R.id.rb_engine_bing);
        click(R.id.switch_safe_scan);
        assertEquals(2, UserPref.getInstance().getScanType());
        assertFalse(UserPref.getInstance().getSafeScanEnabled());
    }

    @Test
    public void aboutOpensTheConfiguredPage() throws Exception {
        click(R.id.ll_about);
        // About opens a plain web view screen that loads the about URL from the config.
        assertTrue(top() instanceof FragmentNormalWebView);
        WebView page = top().getView().findViewById(R.id.wv_normal);
        assertEquals(PlistHelper.getInstance().getAboutUrl(), shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void trackerScriptsAreCountedListedAndBlocked() throws Exception {
        enter("example.com");
        // onPageCommitVisible starts the tracker check; after 500 ms the script evaluation has
        // been issued, and its callback is then fed by hand.
        shadowOf(web).getWebViewClient().onPageCommitVisible(web, "http://example.com");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The first reply holds one script tag from a known tracker host, quoted as a JavaScript
        // string result; the second is the literal null.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"<script src=https://www.google-analytics.com/ga.js>\"");
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        AppHost.settle(300);
        // The counter shows 1: exactly one tracker was found in the page.
        assertEquals("1", ((TextView) home.findViewById(R.id.tv_tracker)).getText().toString());

        click(R.id.rl_tracker);
        assertTrue(top() instanceof FragmentTrackerList);
        assertTrue(shown(top().getView()).contains("Google Analytics"));
        click(R.id.switch_tracker);
        // With blocking on, a request for that script gets a replacement response of type
        // text/css; once it is off the client returns null, so the WebView loads the script as
        // usual.
        WebResourceResponse blocked = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, "https://www.google-analytics.com/ga.js");
        assertEquals("text/css", blocked.getMimeType());
        click(R.id.switch_tracker);
        assertNull(shadowOf(web).getWebViewClient().shouldInterceptRequest(web, "https://www.google-analytics.com/ga.js"));
    }

    @Test
    public void longPressOnALinkCopiesIt() throws Exception {
        // SRC_ANCHOR_TYPE marks the long-pressed spot as a link, with the link's address as the
        // extra.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://example.com/a"));
        shadowOf(web).getOnLongClickListener().onLongClick(web);
        assertTrue(dialog().contains("https://example.com/a"));
        // The option clicked here puts the link on the clipboard, where it is read back unchanged.
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_dialog_clear_home).performClick();
        ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://example.com/a", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void downloadAsksForStorageThenQueuesTheFile() throws Exception {
        DownloadListener listener = shadowOf(web).getDownloadListener();
        // A 10-byte PDF download starts; without storage permission the activity asks for it
        // instead of queuing the file.
        listener.onDownloadStart("http://example.com/f.pdf", "ua", "", "application/pdf", 10);
        assertTrue(Arrays.asList(shadowOf(home).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is applied to the shadow first, then the result callback runs with request
        // code 1; the download manager then holds one request.
        home.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        DownloadManager manager = (DownloadManager) home.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
    }

    @Test
    public void filePickedForAPageIsHandedBack() throws Exception {
        // picked[0] receives whatever array the page's callback is given.
        Uri[][] picked = new Uri[1][];
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        // The chooser client is called directly with a lambda as the page's callback; the activity
        // answers by starting a chooser for a result.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, value -> picked[0] = value, params);
        Intent chooser = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        // The activity's result reader (FileChooserParams.parseResult) needs the device's WebView:
        // the message BaseActivity.onActivityResult posts is sent as it would send it.
        Uri file = Uri.parse("content://files/1");
        EventBus.getDefault().post(new UploadingMsg(file, new Uri[]{file}));
        // The first URI in the array handed back is the file from the posted message.
        assertEquals(file, picked[0][0]);
    }

    @Test
    public void httpLoginSendsTheCredentials() throws Exception {
        enter("example.com");
        String[] sent = new String[2];
        HttpAuthHandler handler = new HttpAuthHandler() {
            public void proceed(String user, String password) { sent[0] = user; sent[1] = password; }
        };
        shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, handler, "example.com", "realm");
        // The login dialog's fields are filled and its confirm button clicked; the handler
        // receives both values unchanged, user first and password second.
        Dialog login = ShadowDialog.getLatestDialog();
        ((TextView) login.findViewById(R.id.input_username)).setText("ann");
        ((TextView) login.findViewById(R.id.input_password)).setText("secret");
        login.findViewById(R.id.btnclear).performClick();
        assertArrayEquals(new String[]{"ann", "secret"}, sent);
    }

    @Test
    public void fullScreenVideoHidesTheBars() throws Exception {
        // A plain view and an empty callback are enough for the client to enter full screen; the
        // header is hidden, then shown again on hide.
        shadowOf(web).getWebChromeClient().onShowCustomView(new View(home), () -> { });
        assertEquals(View.GONE, home.findViewById(R.id.header).getVisibility());
        shadowOf(web).getWebChromeClient().onHideCustomView();
        assertEquals(View.VISIBLE, home.findViewById(R.id.header).getVisibility());
    }

    @Test
    public void usedTrafficAtTheLimitOffersUpgrade() throws Exception {
        // Connected, with a 1000-byte limit, then 700 bytes in and 400 out: 1100 bytes passes the
        // limit and the dialog offers to register.
        TalretorVpnPrefs.saveVpnConnectionStatus(home, VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
        TrafficController.getInstance(home).saveTrafficLimit(1000);
        VpnStatus.updateByteCount(700, 400);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog().contains(str(R.string.traffic_limit_bound_message_register)));
    }

    /** Without scans left, or with safe scan off, a page loads unchecked and no scan is counted. */
    @Test
    public void withoutScansOrWithSafeScanOffPagesLoadUnchecked() throws Exception {
        // With the counter at 1000 no scans remain, so the malware test host loads straight away;
        // then, with safe scan off and the counter at 0, another flagged host loads and the
        // counter stays 0.
        UserPref.getInstance().setSafeScanRemain(1000);
        enter("malware.testing.example");
        assertEquals("http://malware.testing.example", shadowOf(web).getLastLoadedUrl());

        UserPref.getInstance().setSafeScanRemain(0);
        UserPref.getInstance().setSafeScanEnabled(false);
        enter("phishing.testing.example");
        assertEquals("http://phishing.testing.example", shadowOf(web).getLastLoadedUrl());
        assertEquals(0, UserPref.getInstance().getSafeScanRemain());
    }

    /** A scan still queued loads the page a second later with a notice. */
    @Test
    public void queuedScanLoadsThePageASecondLater() throws Exception {
        // omnibarResults is called directly instead of enter, so the waits are fixed: after 1.5 s
        // the page is still not loaded, one second of Robolectric time later it is, with a toast.
        String before = shadowOf(web).getLastLoadedUrl();
        tab.omnibarResults("not-yet-rated.example");
        AppHost.settle(1500);
        assertEquals(before, shadowOf(web).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("http://not-yet-rated.example", shadowOf(web).getLastLoadedUrl());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Taking more than expected"));
    }

    /** An in-app search without hits becomes a Google search. */
    @Test
    public void inAppSearchWithoutHitsFallsBackToGoogle() throws Exception {
        UserPref.getInstance().setScanType(0);
        // A query with no hits loads a Google search with the query as the q parameter.
        enter("qwxzvk");
        assertEquals("https://www.google.com/search?q=qwxzvk", shadowOf(web).getLastLoadedUrl());
    }

    /** With no free scans left the hits still list, each row offering the upgrade instead of a rating. */
    @Test
    public void inAppSearchWithoutScansOffersUpgrade() throws Exception {
        UserPref.getInstance().setScanType(0);
        UserPref.getInstance().setSafeScanRemain(1000);
        enter("private network");
        AppHost.settle(300);
        // The hits are listed even without scans; each row shows the upgrade text in place of a
        // rating.
        assertTrue(shown(top().getView()).contains("Virtual private network - Wikipedia"));
        assertTrue(shown(top().getView()).contains(str(R.string.search_rating_upgrade)));
    }

    /** A hit whose rating is not ready yet stays in the list unrated; the tab loads nothing. */
    @Test
    public void inAppSearchHitNotYetRatedKeepsTheList() throws Exception {
        UserPref.getInstance().setScanType(0);
        enter("weather forecast");
        AppHost.settle(500);
        // After the rating wait and two more seconds the results list is still in the container,
        // and the unrated hit's page was not loaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(top() instanceof SearchedResultFragment);
        assertNotEquals("https://weather.example/today", shadowOf(web).getLastLoadedUrl());
    }

    /** An image host of the page that does not resolve changes nothing: the tab does not go to it. */
    @Test
    public void failedImageLeavesThePage() throws Exception {
        enter("example.com");
        WebResourceRequest image = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://images.example/logo.png"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
        WebResourceError notResolved = new WebResourceError() {
            public int getErrorCode() { return android.webkit.WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        // A sub-resource request (isForMainFrame false) fails on host lookup; the last loaded URL
        // is still the page.
        shadowOf(web).getWebViewClient().onReceivedError(web, image, notResolved);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://example.com", shadowOf(web).getLastLoadedUrl());
    }

    /** A private tab asks before it stores a bookmark. */
    @Test
    public void privateTabAsksBeforeBookmarking() throws Exception {
        // The private tab replaces tab and web, so enter works on the private tab's own WebView.
        home.openTabsScreen();
        shadowOf(Looper.getMainLooper()).idle();
        click(R.id.tv_tabu_private);
        tab = (ParentHomeFragment) top();
        web = tab.getView().findViewById(R.id.urlWebView);
        enter("example.com");
        // The bookmark tap writes nothing until the dialog is confirmed, then exactly one row is
        // stored.
        tab.getView().findViewById(R.id.iv_bookmark).performClick();
        assertTrue(DbHelper.getInstnace().getBookmarksDao().loadAll().isEmpty());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_done).performClick();
        assertEquals(1, DbHelper.getInstnace().getBookmarksDao().loadAll().size());
    }

    /** Clearing history asks first, then empties the tab's page history. */
    @Test
    public void settingsClearHistoryAfterConfirming() throws Exception {
        home.openSettingScreen();
        shadowOf(Looper.getMainLooper()).idle();
        click(R.id.tv_clear_history);
        assertFalse(shadowOf(web).wasClearHistoryCalled());
        // wasClearHistoryCalled is false until the confirmation and true after it, on the original
        // tab's WebView.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_done).performClick();
        assertTrue(shadowOf(web).wasClearHistoryCalled());
    }

    /** Empty login fields are marked and nothing is sent. */
    @Test
    public void httpLoginWithEmptyFieldsSendsNothing() throws Exception {
        boolean[] sent = new boolean[1];
        HttpAuthHandler handler = new HttpAuthHandler() {
            public void proceed(String user, String password) { sent[0] = true; }
        };
        shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, handler, "example.com", "realm");
        Dialog login = ShadowDialog.getLatestDialog();
        // With both fields empty, the confirm button marks the username field with an error and
        // never calls proceed.
        login.findViewById(R.id.btnclear).performClick();
        assertFalse(sent[0]);
        assertEquals(str(R.string.err_msg_email), ((TextInputLayout) login.findViewById(R.id.input_layout_username)).getError().toString());
    }

    /** Below the limit, or with the VPN off, nothing is offered. */
    @Test
    public void trafficBelowTheLimitOrWithVpnOffOffersNothing() throws Exception {
        // 2000 bytes arrive while the VPN is not marked connected; connected later, 2500 bytes
        // stay under the raised 100000 limit, and dialog() returns empty because no dialog is
        // showing.
        TrafficController.getInstance(home).saveTrafficLimit(1000);
        VpnStatus.updateByteCount(2000, 0);
        TalretorVpnPrefs.saveVpnConnectionStatus(home, VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
        TrafficController.getInstance(home).saveTrafficLimit(100000);
        VpnStatus.updateByteCount(2500, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", dialog());
    }
}
