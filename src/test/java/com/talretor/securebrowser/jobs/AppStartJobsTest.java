package com.talretor.securebrowser.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brarilia.common.database.SecureDB;
import com.brarilia.common.utils.SharedPreferencesUtilities;
import com.android.vending.billing.InAppBillingStandInService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.talretor.securebrowser.AppHost;
import com.talretor.securebrowser.R;
import com.talretor.securebrowser.activity.HomeActivity;
import com.talretor.securebrowser.activity.SplashScreen;
import com.talretor.securebrowser.activity.TutorialActivity;
import com.talretor.securebrowser.helpers.DbHelper;
import com.talretor.securebrowser.helpers.GlobalVariables;
import com.talretor.securebrowser.helpers.PlistHelper;
import com.talretor.securebrowser.helpers.ScreenNavigation;
import com.talretor.securebrowser.helpers.sharedpref.UserPref;
import com.talretor.securebrowser.service.MyFirebaseMessagingService;
import com.talretor.securebrowser.vpn.ui.main.VpnActivity;
import com.talretor.securebrowser.vpn.util.TalretorVpnPrefs;

import de.blinkt.openvpn.core.VpnStatus;

import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.ReplacementServer;

/** The app starts, routes deep links and pushes, checks its status and opens the browser. */
@RunWith(RobolectricTestRunner.class)
public class AppStartJobsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        AppHost.server();
    }

    @Before
    public void setUp() {
        // Resets the status the replacement server answers with; the lines below also empty the
        // navigation helper's static list of active screens, reached by reflection.
        ReplacementServer.setAppStatus(null, null);
        // a fresh process: the app's singletons bind to this test's Application again
        for (Class<?> single : new Class<?>[]{UserPref.class, GlobalVariables.class})
            ReflectionHelpers.setStaticField(single, "instance", null);
        ((List<?>) ReflectionHelpers.getStaticField(ScreenNavigation.class, "activeScreens")).clear();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The next activity the screen started, or null when it started none.
     */
    private static Intent launch(Activity from) {
        return shadowOf(from).getNextStartedActivity();
    }

    /** First run shows the tutorial; later runs open the start screen the user chose. */
    @Test
    public void launchShowsTutorialThenChosenScreen() {
        // With the tutorial not yet marked shown, the splash screen goes to the tutorial.
        Intent first = launch(Robolectric.buildActivity(SplashScreen.class).setup().get());
        assertEquals(TutorialActivity.class.getName(), first.getComponent().getClassName());
        // With the tutorial marked shown and the browser not chosen as start, the splash screen
        // opens the VPN screen.
        UserPref.getInstance().setIsTutorialScreenShowed(true);
        UserPref.getInstance().setIsBroswer(false);
        Intent next = launch(Robolectric.buildActivity(SplashScreen.class).setup().get());
        assertEquals(VpnActivity.class.getName(), next.getComponent().getClassName());
    }

    /** Process start stores the free app id, opens the settings DB, resets the VPN status, watches Wi-Fi. */
    @Test
    public void processStartPreparesTheApp() throws Exception {
        // Waits up to 60 rounds for process start to store the app id, then checks the secure
        // database, the stored VPN status and a receiver for connectivity changes.
        for (int i = 0; i < 60 && SharedPreferencesUtilities.getString(app(), "pref_app_id", null) == null; i++)
            AppHost.settle(50);
        assertTrue(SecureDB.isInitialized());
        assertEquals("AVPN0", SharedPreferencesUtilities.getString(app(), "pref_app_id", null));
        assertEquals(VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED, TalretorVpnPrefs.getVpnConnectionStatus(app()));
        assertFalse(shadowOf(app()).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());
    }

    /** Paging through the intro and choosing the browser stores both choices and opens it. */
    @Test
    public void tutorialStoresChoiceAndOpensBrowser() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        assertEquals(View.GONE, tutorial.findViewById(R.id.ll_start_choice).getVisibility());
        // Taps next until it is hidden on the last page, then chooses the browser.
        while (tutorial.findViewById(R.id.tv_next).getVisibility() == View.VISIBLE)
            tutorial.findViewById(R.id.tv_next).performClick();
        tutorial.findViewById(R.id.tv_start_browser).performClick();
        // Both the tutorial flag and the browser choice are stored before the browser opens and
        // the tutorial finishes.
        assertTrue(UserPref.getInstance().getIsTutorialScreenShowed());
        assertTrue(UserPref.getInstance().getIsBrowser());
        assertEquals(HomeActivity.class.getName(), launch(tutorial).getComponent().getClassName());
        assertTrue(tutorial.isFinishing());
    }

    /** A push's deep link to "about" opens the browser on the about page. */
    @Test
    public void deepLinkOpensNamedScreen() {
        UserPref.getInstance().setIsTutorialScreenShowed(true);
        // The deep-link extra "about" becomes the "screen" extra "DKEY_ABOUT" on the browser
        // intent.
        Intent link = new Intent(app(), SplashScreen.class).putExtra("ll_deep_link_url", "about");
        Intent next = launch(Robolectric.buildActivity(SplashScreen.class, link).setup().get());
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("DKEY_ABOUT", next.getStringExtra("screen"));
    }

    /** A plain push posts a notification with its message that opens the splash screen. */
    @Test
    public void pushMessagePostsNotification() throws Exception {
        Intent push = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("message", "Stay safe");
        // Delivers the push as the messaging service's start command, then waits up to 40 rounds
        // for a notification.
        Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 40 && shadowOf(manager).getAllNotifications().isEmpty(); i++)
            AppHost.settle(50);
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Stay safe", shadowOf(posted).getContentText());
        // Reads back the notification's content intent to check that it targets the splash screen.
        Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(SplashScreen.class.getName(), opens.getComponent().getClassName());
    }

    private static HomeActivity openBrowser(String screen) throws Exception {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(app().getPackageName());
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app(), InAppBillingStandInService.class),
                Robolectric.setupService(InAppBillingStandInService.class).onBind(bind));
        Intent intent = new Intent(app(), HomeActivity.class).putExtra("screen", screen);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        // Gives the browser's start work, the status check among it, AppHost.settle(1500) before
        // tests read its views.
        AppHost.settle(1500);
        return home;
    }

    /** While the end notice is pending, an end_app answer hides the browser for good. */
    @Test
    public void appStatusEndHidesBrowser() throws Exception {
        // With end_app true, the end panel shows, the browser container hides and the flag for
        // showing the end notice is cleared.
        ReplacementServer.setAppStatus(true, "This service has ended");
        HomeActivity home = openBrowser("");
        assertEquals(View.VISIBLE, home.findViewById(R.id.rl_app_end).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.rl_container).getVisibility());
        assertFalse(UserPref.getInstance().getShowAppEndInfo());
    }

    /** After the billing answer the browser, with no tab stored, loads the configured home page. */
    @Test
    public void openBrowserLoadsHomePage() throws Exception {
        // Sets the end-notice flag to false before opening, the state the status tests leave it
        // in.
        UserPref.getInstance().setShowAppEndInfo(false);
        // Deletes every stored tab so the browser has none to restore.
        DbHelper.getInstnace().getTabhistoryDao().deleteAll(); // no tab stored yet
        PlistHelper.getInstance().loadConfig(app()); // as the splash screen does
        WebView page = openBrowser("").findViewById(R.id.urlWebView);
        // the page loads once the safety check of the home page answered
        for (int i = 0; i < 50 && shadowOf(page).getLastLoadedUrl() == null; i++)
            AppHost.settle(100);
        assertEquals(PlistHelper.getInstance().getHomePage(), shadowOf(page).getLastLoadedUrl());
    }

    /** The "screen" extra opens the named browser screen (bookmarks). */
    @Test
    public void screenExtraOpensBookmarks() throws Exception {
        UserPref.getInstance().setShowAppEndInfo(false);
        FragmentActivity home = openBrowser("DKEY_Bookmarks");
        // The bookmarks screen name is expected to show the fragment tagged "FragmentHistory".
        Fragment shown = home.getSupportFragmentManager().findFragmentByTag("FragmentHistory");
        assertNotNull(shown);
    }

    /** Deep link rules: a tapped promo link opens the app and carries its code to the VPN screen; a web link is left to the start screen; an unknown identifier opens nothing. */
    @Test
    public void deepLinkRouting() throws Exception {
        UserPref.getInstance().setIsTutorialScreenShowed(true);
        // Asks the package manager which activity handles the browsable custom-scheme link, then
        // builds that activity with the link, as a tap in another app would deliver it.
        Intent tapped = new Intent(Intent.ACTION_VIEW, Uri.parse("invincibull://identifier=promo-SPRING")).addCategory(Intent.CATEGORY_BROWSABLE);
        ActivityInfo opens = app().getPackageManager().resolveActivity(tapped, 0).activityInfo;
        tapped.setClassName(opens.packageName, opens.name);
        Intent promo = launch(Robolectric.buildActivity(Class.forName(opens.name).asSubclass(Activity.class), tapped).setup().get());
        assertEquals(VpnActivity.class.getName(), promo.getComponent().getClassName());
        // The part after "promo-" in the identifier arrives as the "promo_id" extra.
        assertEquals("SPRING", promo.getStringExtra("promo_id"));
        // The vs-desktop identifier in the deep-link extra also opens the VPN screen.
        Intent desktop = launch(Robolectric.buildActivity(SplashScreen.class,
                new Intent(app(), SplashScreen.class).putExtra("ll_deep_link_url", "invincibull://identifier=vs-desktop")).setup().get());
        assertEquals(VpnActivity.class.getName(), desktop.getComponent().getClassName());
        // A plain https view intent goes to the browser with an empty "screen" extra.
        Intent web = launch(Robolectric.buildActivity(SplashScreen.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/page"))).setup().get());
        assertEquals(HomeActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("", web.getStringExtra("screen"));
        // An unknown deep-link name starts nothing, and the splash screen finishes.
        SplashScreen unknown = Robolectric.buildActivity(SplashScreen.class,
                new Intent(app(), SplashScreen.class).putExtra("ll_deep_link_url", "nosuch")).setup().get();
        assertNull(launch(unknown));
        assertTrue(unknown.isFinishing());
    }

    /** A "firebase" push only refreshes the traffic profile: no notification. */
    @Test
    public void firebaseFlagPushStaysSilent() throws Exception {
        // The "firebase" extra set to "true" suppresses the notification even though a message is
        // present; after AppHost.settle(500) none is posted.
        Intent push = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("firebase", "true").putExtra("message", "x");
        Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);
        AppHost.settle(500);
        assertTrue(shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    /** A status answer without end_app keeps the browser and shows its message once. */
    @Test
    public void appStatusMessageKeepsBrowser() throws Exception {
        // With end_app false the container stays visible and a dialog shows the message in its
        // title view; the end-notice flag is still cleared.
        ReplacementServer.setAppStatus(false, "New version soon");
        HomeActivity home = openBrowser("");
        assertEquals(View.VISIBLE, home.findViewById(R.id.rl_container).getVisibility());
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.txt_dialg_title);
        assertEquals("New version soon", message.getText().toString());
        assertFalse(UserPref.getInstance().getShowAppEndInfo());
    }
}
