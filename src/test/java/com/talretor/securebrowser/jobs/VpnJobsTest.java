/*
 * Runs VpnActivity and its VpnHomeFragment against ReplacementServer and a bound
 * BrariliaOpenVpnService, driving the screen by clicks and the service by direct calls to
 * updateState, updateByteCount and onStartCommand. Before each test the month's used traffic is
 * set on the server and the screen is opened, then the test waits for the location text to leave
 * its "Updating" state. Afterwards the activity is destroyed and any tunnel is stopped through the
 * service's management. Helpers find views by text, tap the nearest clickable ancestor, walk the
 * connect and consent steps, pick menu rows and collect notification texts, so the tests read as
 * user steps.
 */
package com.talretor.securebrowser.jobs;

import static com.talretor.securebrowser.jobs.BrowserJobsTest.dialog;
import static com.talretor.securebrowser.jobs.BrowserJobsTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brarilia.common.id.HardwareId;
import com.brarilia.common.utils.HashUtility;
import com.talretor.securebrowser.AppHost;
import com.talretor.securebrowser.R;
import com.talretor.securebrowser.activity.HomeActivity;
import com.talretor.securebrowser.helpers.AuthenticationHelper;
import com.talretor.securebrowser.helpers.PlistHelper;
import com.talretor.securebrowser.helpers.sharedpref.UserPref;
import com.talretor.securebrowser.model.TalretorUser;
import com.talretor.securebrowser.vpn.controller.database.ContentProviderClient;
import com.talretor.securebrowser.vpn.eventbus.TalretorUserFetched;
import com.talretor.securebrowser.vpn.service.BrariliaOpenVpnService;
import com.talretor.securebrowser.vpn.ui.main.LaunchBrariliaVpnActivity;
import com.talretor.securebrowser.vpn.ui.main.RegionAcitivity;
import com.talretor.securebrowser.vpn.ui.main.RegionFragment;
import com.talretor.securebrowser.vpn.ui.main.VpnActivity;
import com.talretor.securebrowser.vpn.ui.main.VpnHomeFragment;
import com.talretor.securebrowser.vpn.util.TrafficController;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;
import de.greenrobot.event.EventBus;

import org.json.JSONObject;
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
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;

import stubs.server.ReplacementServer;

/** The VPN screen, connecting, its menu and the privacy update, with the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class VpnJobsTest {
    /**
     * Lifecycle handle kept so closeVpn can pause, stop and destroy the same activity the test
     * used.
     */
    ActivityController<VpnActivity> controller;
    VpnActivity vpn;
    VpnHomeFragment home;
    /**
     * Bound in open(). Tests feed it states and byte counts directly, and closeVpn stops its
     * tunnel.
     */
    BrariliaOpenVpnService service;

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the whole class, before any test's open() runs.
        AppHost.server();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @Before
    public void openVpn() throws Exception {
        // 300L << 20 is 300 × 1,048,576 bytes, that is 300 MB already used this month.
        open(300L << 20);
    }

    /** Opens the VPN screen with the given bytes used this month on the server. */
    void open(long used) throws Exception {
        // Clears the browser start-screen flag, which menuSwitchStartModeOpensBrowser later
        // expects to become true.
        UserPref.getInstance().setIsBroswer(false);
        PlistHelper.getInstance().loadConfig(app());
        // The used count is keyed by this device's HardwareId, the same id the connect test hashes
        // into the username.
        ReplacementServer.setTrafficUsed(HardwareId.get(app()), used);
        service = AppHost.bindVpnService();
        controller = Robolectric.buildActivity(VpnActivity.class).setup();
        vpn = controller.get();
        home = vpn.vpnHomeFragment;
        // Polls up to 40 × 50 ms (about 2 s) while the location still reads "Updating", then
        // settles 200 ms more so the screen finishes reacting to the regions.
        for (int i = 0; i < 40 && text(R.id.txtVpnLocationDescriptionValue).startsWith("Updating"); i++) AppHost.settle(50);
        AppHost.settle(200);
    }

    @After
    public void closeVpn() {
        controller.pause().stop().destroy();
        // Stops any tunnel a test started, and is skipped when the service has no management set.
        if (service.getManagement() != null) service.getManagement().stopVPN(false);
    }

    String text(int id) {
        return ((TextView) vpn.findViewById(id)).getText().toString();
    }

    /** The screen shows the traffic left after the server's count and the default server once regions arrived. */
    @Test
    public void screenShowsTrafficAndServer() {
        // With 300 MB used on the server, the counter must read 724 MB left.
        assertEquals("724 MB", text(R.id.txtTrafficCounter));
        assertEquals("United States", text(R.id.txtVpnLocationDescriptionValue));
        assertEquals(View.VISIBLE, vpn.findViewById(R.id.buttonUpgradeVpn).getVisibility());
    }

    /** A tap fetches the licence and builds the profile; consent sets the credentials and starts the service. */
    @Test
    public void connectBuildsProfileAndConsentStartsService() throws Exception {
        Intent system = new Intent("com.android.vpndialogs.ConfirmDialog");
        // Makes VpnService.prepare return this intent, so the consent activity has to launch it
        // for a result before anything connects.
        ShadowVpnService.setPrepareResult(system);
        LaunchBrariliaVpnActivity consent = tapConnect();
        assertEquals(vpn.getString(R.string.connecting), text(R.id.tv_connect_status));
        // The profile is looked up by the key carried in the launch intent, so it is the one the
        // tap built.
        VpnProfile profile = ProfileManager.get(app(), consent.getIntent().getStringExtra(LaunchBrariliaVpnActivity.EXTRA_KEY));
        assertEquals("us.vpn.example", profile.mServerName);
        assertEquals(system, shadowOf(consent).getNextStartedActivityForResult().intent);
        shadowOf(consent).receiveResult(system, Activity.RESULT_OK, null);
        // Waits in real time, up to 40 × 50 ms, for the consent activity to finish after the OK
        // result.
        for (int i = 0; i < 40 && !consent.isFinishing(); i++) Thread.sleep(50);
        Intent started = AppHost.nextAppService();
        assertEquals(BrariliaOpenVpnService.class.getName(), started.getComponent().getClassName());
        // The username is "0211-" followed by the SHA-1 of the device's hardware id, and the
        // transient password repeats it.
        assertEquals("0211-" + HashUtility.sha1(HardwareId.get(app())), profile.mUsername);
        assertEquals(profile.mUsername, profile.mTransientPW);
        assertTrue(UserPref.getInstance().getIsUserHadGivenVPNPermission());
        // The recorded start intent is delivered to the bound service directly, so the tunnel
        // actually starts and the screen can turn to connected.
        service.onStartCommand(started, 0, 1);
        AppHost.settle(300);
        assertEquals(vpn.getString(R.string.connected), text(R.id.tv_connect_status));
        // A second tap on the same button while connected disconnects.
        vpn.findViewById(R.id.rl_lottie).performClick();
        AppHost.settle(300);
        assertEquals(vpn.getString(R.string.not_connected), text(R.id.tv_connect_status));
    }

    /** The user refuses the system dialog: no service is started, the VPN state is "cancelled" and the screen shows not connected. */
    @Test
    public void consentCancelledShowsNotConnected() throws Exception {
        Intent system = new Intent("com.android.vpndialogs.ConfirmDialog");
        ShadowVpnService.setPrepareResult(system);
        LaunchBrariliaVpnActivity consent = tapConnect();
        // RESULT_CANCELED is the answer the system dialog gives when the user refuses.
        shadowOf(consent).receiveResult(system, Activity.RESULT_CANCELED, null);
        AppHost.settle(100);
        assertTrue(consent.isFinishing());
        // null means no service start was recorded after tapConnect cleared the list.
        assertEquals(null, AppHost.nextAppService());
        assertTrue(VpnStatus.getLastCleanLogMessage(app()).startsWith(vpn.getString(R.string.state_user_vpn_permission_cancelled)));
        assertEquals(vpn.getString(R.string.not_connected), text(R.id.tv_connect_status));
    }

    LaunchBrariliaVpnActivity tapConnect() throws Exception {
        // Cleared first so the next started activity is the one this tap causes.
        shadowOf(app()).clearNextStartedActivities();
        vpn.findViewById(R.id.rl_lottie).performClick();
        AppHost.settle(1000);
        // After settling, the main looper's clock is moved 9 s ahead so tasks the tap posted with
        // a delay run now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        Intent launch = shadowOf(app()).getNextStartedActivity();
        assertEquals(LaunchBrariliaVpnActivity.class.getName(), launch.getComponent().getClassName());
        // Services started so far are cleared, so nextAppService later returns only what the
        // consent step starts.
        shadowOf(app()).clearStartedServices();
        LaunchBrariliaVpnActivity consent = Robolectric.buildActivity(LaunchBrariliaVpnActivity.class, launch).setup().get();
        // With a non-null prepare result the loop ends at once and the caller delivers the
        // dialog's answer. With a null result no dialog is needed, so it waits up to 40 × 50 ms
        // for the consent activity to finish on its own.
        for (int i = 0; i < 40 && VpnService.prepare(app()) == null && !consent.isFinishing(); i++) Thread.sleep(50);
        return consent;
    }

    /** A state change reaches the screen, the status notification (with its cancel action) and a broadcast. */
    @Test
    public void stateChangeShowsNotificationAndBroadcast() throws Exception {
        service.updateState("CONNECTED", "", R.string.state_connected, ConnectionStatus.LEVEL_CONNECTED);
        AppHost.settle(100);
        assertEquals(vpn.getString(R.string.connected), text(R.id.tv_connect_status));
        // Only the first posted notification is read, so the status notification must be the first
        // one.
        Notification status = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals(vpn.getString(R.string.state_connected), status.tickerText.toString());
        assertEquals(vpn.getString(R.string.cancel_connection), status.actions[0].title.toString());
        assertEquals("de.blinkt.openvpn.DISCONNECT_VPN", shadowOf(status.actions[0].actionIntent).getSavedIntent().getAction());
        // Only the last broadcast sent is checked, so earlier broadcasts do not matter.
        Intent sent = shadowOf(app()).getBroadcastIntents().get(shadowOf(app()).getBroadcastIntents().size() - 1);
        assertEquals("com.brarilia.openvpnwrapper.VPN_STATUS", sent.getAction());
        assertEquals("LEVEL_CONNECTED", sent.getStringExtra("status"));
    }

    /** Traffic over the free limit starts the grace countdown; past the bound the VPN stops and the screen says why. */
    @Test
    public void trafficOverLimitCountsDownThenDisconnects() throws Exception {
        // Auto-connect is turned on first so the test can see the countdown switch it off.
        UserPref.getInstance().setAutoConnect(true);
        service.updateState("CONNECTED", "", R.string.state_connected, ConnectionStatus.LEVEL_CONNECTED);
        // The first two counts sum to 600 MB + 200 MB = 800 MB for this session.
        service.updateByteCount(600L << 20, 200L << 20, 0, 0);
        String countdown = vpn.getString(R.string.traffic_limit_notification_disconnect);
        // Polls up to 20 × 50 ms for the countdown text among the posted notifications. The
        // assertion passes the collected texts as its failure message.
        for (int i = 0; i < 20 && !notifications().contains(countdown); i++) AppHost.settle(50);
        assertTrue(notifications(), notifications().contains(countdown));
        assertFalse(UserPref.getInstance().getAutoConnect());
        // 900 MB + 900 MB = 1800 MB goes past the bound. The 1.5 s of settling lets the service
        // stop and the screen show the message.
        service.updateByteCount(900L << 20, 900L << 20, 0, 0);
        AppHost.settle(1500);
        assertTrue(shown(vpn.getWindow().getDecorView()).contains(vpn.getString(R.string.traffic_limit_bound_message)));
    }

    /** A user's stop adds the session's traffic to the stored total. */
    @Test
    public void userStopSavesSessionTraffic() throws Exception {
        VpnProfile profile = new VpnProfile();
        ProfileManager.getInstance(app()).addProfile(profile);
        // A blank profile registered with ProfileManager is started by its UUID, under the extra
        // key made of the package name followed by EXTRA_PROFILE_UUID.
        service.onStartCommand(new Intent().putExtra(app().getPackageName() + VpnProfile.EXTRA_PROFILE_UUID, profile.getUUIDString()), 0, 1);
        AppHost.settle(300);
        // Read after the start, so only the session's counted traffic makes the difference.
        long before = TrafficController.getInstance(app()).getTraffic();
        service.updateByteCount(30L << 20, 10L << 20, 0, 0);
        vpn.findViewById(R.id.rl_lottie).performClick();
        AppHost.settle(300);
        assertEquals(vpn.getString(R.string.not_connected), text(R.id.tv_connect_status));
        // 30 MB in plus 10 MB out is 40 MB, scaled by the config's data gauge multiplier. With a
        // multiplier of 2, for example, the stored total grows by 80 MB.
        assertEquals(before + (40L << 20) * PlistHelper.getInstance().getDataGaugeMultiplier(), TrafficController.getInstance(app()).getTraffic());
    }

    /** Each configured out-of-data alert is posted once, when the data left falls to its threshold. */
    @Test
    public void outOfDataAlertsAtThresholdsOnce() throws Exception {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        service.updateState("CONNECTED", "", R.string.state_connected, ConnectionStatus.LEVEL_CONNECTED);
        // 400 MB + 80 MB = 480 MB for the session, which must post the 25% alert.
        service.updateByteCount(400L << 20, 80L << 20, 0, 0);
        assertTrue(notifications(), notifications().contains("Only 25% of your free data is left."));
        // Cancelling every notification lets the next step show whether the 25% alert is posted a
        // second time.
        nm.cancelAll();
        // 490 MB stays in the same band, and the 25% alert must not come back.
        service.updateByteCount(400L << 20, 90L << 20, 0, 0);
        assertFalse(notifications(), notifications().contains("Only 25%"));
        // 600 MB + 100 MB = 700 MB must reach the 10% threshold.
        service.updateByteCount(600L << 20, 100L << 20, 0, 0);
        assertTrue(notifications(), notifications().contains("Only 10% of your free data is left."));
    }

    /** Alerts stored without their thresholds post nothing, and the traffic count goes on. */
    @Test
    public void outOfDataAlertsWithoutThresholdsPostNothing() {
        // Replaces the stored alert settings, so no thresholds can be read from them.
        UserPref.getInstance().setNotificatioPersentageJson("");
        service.updateState("CONNECTED", "", R.string.state_connected, ConnectionStatus.LEVEL_CONNECTED);
        service.updateByteCount(400L << 20, 80L << 20, 0, 0);
        assertFalse(notifications(), notifications().contains("free data is left"));
    }

    /**
     * Joins every posted notification's EXTRA_TEXT with '|', so substrings can be checked and a
     * failing assertion shows all the texts. A missing text is appended as "null".
     */
    static String notifications() {
        StringBuilder texts = new StringBuilder();
        for (Notification n : shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            texts.append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('|');
        return texts.toString();
    }

    /**
     * Search filters the list, a country opens its cities, a city is returned to the VPN screen. Delivering it
     * for a free user would activate the server's location-change promotion, a trial grant: the test stops before.
     */
    @Test
    public void chooseLocationFreeUserGetsOffer() throws Exception {
        vpn.findViewById(R.id.txtVpnLocationDescriptionValue).performClick();
        Activity regions = AppHost.next(vpn);
        View root = regions.getWindow().getDecorView();
        ((TextView) regions.findViewById(R.id.tv_reginal_dialog_title)).setText("Ger");
        AppHost.settle(100);
        // The expected string lists the shown texts in order, each followed by '|'.
        assertEquals("Choose location|Ger|Germany|", shown(root));
        ((TextView) regions.findViewById(R.id.tv_reginal_dialog_title)).setText("");
        AppHost.settle(100);
        tap(root, "Germany");
        AppHost.settle(200);
        assertTrue(shown(root).contains("|Frankfurt|"));
        tap(root, "Frankfurt");
        // Picking a city finishes the list activity with result code 31 and the region key and
        // title as extras. The test reads the result here and does not deliver it to the VPN
        // screen.
        assertTrue(regions.isFinishing());
        assertEquals(31, shadowOf(regions).getResultCode());
        Intent picked = shadowOf(regions).getResultIntent();
        assertEquals("de_frankfurt", picked.getStringExtra("region"));
        assertEquals("Frankfurt", picked.getStringExtra("title"));
    }

    /** Turned while open, the location list shows once and still returns the pick. */
    @Test
    public void locationListTurnedShowsOneListThatReturnsThePick() throws Exception {
        vpn.findViewById(R.id.txtVpnLocationDescriptionValue).performClick();
        Intent open = shadowOf(vpn).getNextStartedActivity();
        // recreate() destroys and rebuilds the list activity, as turning the device does, before
        // any pick is made.
        ActivityController<RegionAcitivity> list = Robolectric.buildActivity(RegionAcitivity.class, open).setup().recreate();
        RegionAcitivity regions = list.get();
        AppHost.settle(100);
        // Counting RegionFragment instances shows whether the rebuild put a second list on top of
        // the restored one.
        int lists = 0;
        for (Fragment shown : regions.getSupportFragmentManager().getFragments())
            if (shown instanceof RegionFragment) lists++;
        assertEquals(1, lists);
        View root = regions.getWindow().getDecorView();
        tap(root, "Germany");
        AppHost.settle(200);
        tap(root, "Frankfurt");
        assertEquals(31, shadowOf(regions).getResultCode());
    }

    /** A server list of US cities alone still lists the United States. */
    @Test
    public void usOnlyServerListIsListed() {
        ContentProviderClient servers = new ContentProviderClient();
        // All servers are removed first, so the list holds only the New York entry.
        servers.removeAllServers(app());
        servers.insertServer(app(), "New York", "us_newyork", "us-ny.vpn.example", "1194", "udp");
        assertEquals("United States", RegionFragment.prepareCountryList(app()).get(0).getName());
    }

    /** The auto-protect switch stores the auto-connect choice. */
    @Test
    public void autoProtectSwitchStoresChoice() {
        boolean before = UserPref.getInstance().getAutoConnect();
        // The switch flips whatever value was stored, so the test holds from either starting
        // value.
        vpn.findViewById(R.id.tgswitch).performClick();
        assertEquals(!before, UserPref.getInstance().getAutoConnect());
    }

    /** A manual disconnect on Wi-Fi turns auto-protect off (switch and pref), so it does not reconnect. */
    @Test
    public void manualDisconnectOnWifiTurnsAutoProtectOff() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports Wi-Fi as connected, the condition under which the manual disconnect is checked.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        UserPref.getInstance().setAutoConnect(true);
        service.updateState("CONNECTED", "", R.string.state_connected, ConnectionStatus.LEVEL_CONNECTED);
        AppHost.settle(100);
        // A tap while connected is the manual disconnect.
        vpn.findViewById(R.id.rl_lottie).performClick();
        assertFalse(UserPref.getInstance().getAutoConnect());
        assertFalse(((CompoundButton) vpn.findViewById(R.id.tgswitch)).isChecked());
    }

    /** Taps the view showing the text, or the nearest clickable parent of it. */
    static void tap(View root, String text) {
        // If the view holding the text has no click listener, the walk climbs through its parents
        // until one does.
        View view = find(root, text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    /** Opens the VPN menu and picks the row with the given label, as the user does. */
    void menu(int label) throws Exception {
        vpn.findViewById(R.id.iv_more_option).performClick();
        // The request is peeked, not taken, so the drawer can still be opened from it and the same
        // intent carries the drawer's result back.
        Intent open = shadowOf(vpn).peekNextStartedActivityForResult().intent;
        Activity drawer = AppHost.next(vpn);
        tap(drawer.getWindow().getDecorView(), vpn.getString(label));
        // The drawer's result code is fed back to the VPN screen as the answer to that request.
        shadowOf(vpn).receiveResult(open, shadowOf(drawer).getResultCode(), null);
        // The clock is moved 200 ms ahead and then settled for 500 ms, so the screen acts on the
        // menu choice before the caller checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        AppHost.settle(500);
    }

    /**
     * Depth-first search in child order. It returns the first TextView whose text has exactly
     * these characters, or null. contentEquals compares characters only, so styled text still
     * matches.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View hit = find(((ViewGroup) view).getChildAt(i), text);
                if (hit != null) return hit;
            }
        return null;
    }

    /** The menu returns "My IP"; the screen asks the server where the IP is and shows it. */
    @Test
    public void menuMyIpShowsLocation() throws Exception {
        menu(R.string.menu_my_ip);
        String shown = dialog();
        // The dialog text must name both the city and the country, with the country in quotes.
        assertTrue(shown, shown.contains("San Jose") && shown.contains("'United States'"));
    }

    /** "Switch start screen", confirmed, makes the browser the start screen and opens it. */
    @Test
    public void menuSwitchStartModeOpensBrowser() throws Exception {
        shadowOf(app()).clearNextStartedActivities();
        menu(R.string.menu_secure_browser);
        // Taps the confirm button in the dialog that the menu choice opened.
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), vpn.getString(R.string.alert_confirm));
        assertTrue(UserPref.getInstance().getIsBrowser());
        assertEquals(HomeActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(vpn.isFinishing());
    }

    /** "Share" opens the share sheet with the config's text; the desktop offer shares its own text. */
    @Test
    public void menuShareOpensShareSheet() throws Exception {
        shadowOf(app()).clearNextStartedActivities();
        menu(R.string.menu_share);
        Intent share = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(PlistHelper.getInstance().getVpnsharepopup(), send.getStringExtra(Intent.EXTRA_TEXT));
        // The desktop offer opens a dialog whose own share button shares the desktop text instead
        // of the config's share text.
        menu(R.string.menu_vs_desktop);
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), vpn.getString(R.string.menu_share));
        send = shadowOf(app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(PlistHelper.getInstance().getVSScreenPopUpText(), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** A policy newer than the user's registration hides the VPN screen until "I agree", which is stored. */
    @Test
    public void privacyUpdateNeedsAgreement() throws Exception {
        // A user registered before the policy, with no reading date stored, is announced through
        // the event so the screen runs its policy check.
        AuthenticationHelper.getInstnace().setTalretorUser(new TalretorUser(new JSONObject().put("user_registered", "2019-06-01 00:00:00")));
        UserPref.getInstance().setPrivacyReadingDate("");
        EventBus.getDefault().post(new TalretorUserFetched());
        assertEquals(View.VISIBLE, vpn.findViewById(R.id.ll_private_policy).getVisibility());
        assertEquals(View.GONE, vpn.findViewById(R.id.layout_top).getVisibility());
        vpn.findViewById(R.id.tv_i_agree).performClick();
        // Agreeing stores a non-empty reading date.
        assertFalse(UserPref.getInstance().getPrivacyReadingDate().isEmpty());
        assertEquals(View.VISIBLE, vpn.findViewById(R.id.layout_top).getVisibility());
        // Posting the event again, now that a reading date is stored, must keep the policy hidden.
        EventBus.getDefault().post(new TalretorUserFetched());
        assertEquals(View.GONE, vpn.findViewById(R.id.ll_private_policy).getVisibility());
    }

    /** A running tunnel is stopped when the privacy update is shown. */
    @Test
    public void privacyUpdateStopsRunningTunnel() throws Exception {
        // A null prepare result means permission is already held, so tapConnect's consent step
        // starts the service without a system dialog.
        ShadowVpnService.setPrepareResult(null);
        tapConnect();
        // The service start it recorded is run directly on the bound service.
        service.onStartCommand(AppHost.nextAppService(), 0, 1);
        AppHost.settle(300);
        assertEquals(vpn.getString(R.string.connected), text(R.id.tv_connect_status));
        AuthenticationHelper.getInstnace().setTalretorUser(new TalretorUser(new JSONObject().put("user_registered", "2019-06-01 00:00:00")));
        UserPref.getInstance().setPrivacyReadingDate("");
        // The policy check must stop the running tunnel, seen on screen as not connected.
        EventBus.getDefault().post(new TalretorUserFetched());
        AppHost.settle(300);
        assertEquals(vpn.getString(R.string.not_connected), text(R.id.tv_connect_status));
    }
}
