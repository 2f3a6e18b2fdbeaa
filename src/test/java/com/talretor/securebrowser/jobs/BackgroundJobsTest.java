/*
 * Robolectric tests that drive the app's background pieces one at a time: Wi-Fi auto-connect, the
 * trusted-network screen, the purchase and Wi-Fi status jobs, the unsecure-network warning
 * service, the alarm and install-referrer receivers, the server content provider, VPN service
 * binding and push-topic subscriptions. Each test sets preferences and device state through
 * Robolectric shadows, calls the component directly, then checks what it leaves behind: bindings
 * counted by AppHost, pending jobs, started services, notifications, stored preferences or log
 * lines. User preferences and the current activity are reset before every test, and the main
 * looper is advanced after every test. The server helper is started once for the whole class.
 */
package com.talretor.securebrowser.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.PersistableBundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brarilia.common.utils.SharedPreferencesUtilities;
import com.talretor.securebrowser.AppHost;
import com.talretor.securebrowser.R;
import com.talretor.securebrowser.helpers.NativeHelper;
import com.talretor.securebrowser.helpers.sharedpref.UserPref;
import com.talretor.securebrowser.jobScheduler.ScheduleHitConfig;
import com.talretor.securebrowser.jobScheduler.ScheduleJobService;
import com.talretor.securebrowser.service.NotifyUnSecureNetwork;
import com.talretor.securebrowser.tracking.localytics.LocalyticsTrackers;
import com.talretor.securebrowser.vpn.InstallReceiver;
import com.talretor.securebrowser.vpn.auto_connect.AutoConnectAcitivity;
import com.talretor.securebrowser.vpn.auto_connect.AutoConnectHelper;
import com.talretor.securebrowser.vpn.controller.database.BrariliaVpnContentProvider;
import com.talretor.securebrowser.vpn.controller.database.BrariliaVpnDbHelper;
import com.talretor.securebrowser.vpn.licensing.models.billing.Purchase;
import com.talretor.securebrowser.vpn.receiver.WifiNotificationAlarmReceiver;
import com.talretor.securebrowser.vpn.service.BrariliaOpenVpnService;
import com.talretor.securebrowser.vpn.ui.main.VPNSettingsActivity;
import com.talretor.securebrowser.vpn.util.TalretorVpnPrefs;
import com.talretor.securebrowser.vpn.util.Util;

import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** Auto-connect, trusted networks, purchase retry, Wi-Fi notices, receivers, provider, binding, push topics. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    /**
     * Runs once for the class, so every test shares the same server that AppHost.server() starts.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        AppHost.server();
    }

    /**
     * Preferences live in a singleton that outlives a single test, so they are cleared here; the
     * current activity is set to null so no screen left by an earlier test is seen.
     */
    @Before
    public void setUp() {
        UserPref.getInstance().clearPref();
        NativeHelper.getInstnace().currentAcitvity = null;
    }

    /**
     * idleFor moves Robolectric's clock 4 s ahead and runs every main-looper task due in that
     * span; 4 s against a 3 s window leaves one second to spare.
     */
    @After
    public void endSuppressionWindow() {
        // auto-connect ignores repeated network events for 3 s; let that window pass
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    /**
     * Robolectric builds a new Application for each test, so the system-service shadows read
     * through it start out empty every time.
     */
    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The device joins the named Wi-Fi network. */
    private static void onWifi(String ssid) {
        // Both the connectivity state and the Wi-Fi connection info are set, so code that asks
        // either service sees the same connected network.
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi NetworkInfo: detailed state and state CONNECTED, subtype 0, available
        // true.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        // The shadow WifiManager then returns this info, with the SSID exactly as passed in, to
        // any getConnectionInfo call.
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /**
     * Every notification posted through the shadow NotificationManager during this test; an empty
     * list when none was posted.
     */
    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** On a trusted network nothing happens; on an untrusted one auto-connect binds the VPN service. */
    @Test
    public void autoConnectStartsVpnOnUntrustedWifi() {
        // Binding recording must be in place before auto-connect runs, since both assertions count
        // the bindings AppHost has seen.
        AppHost.bindVpnService();
        // Auto-connect and the tutorial flag are turned on before any network event, so the two
        // events below differ only in the network.
        UserPref.getInstance().setAutoConnect(true);
        UserPref.getInstance().setIsTutorialScreenShowed(true);
        UserPref.getInstance().addTrustedNetwork("HomeNet");
        onWifi("HomeNet");
        AutoConnectHelper.Companion.getInstance().whenStatusChanged(app());
        assertTrue(AppHost.appConnections().isEmpty());
        // Only the SSID changes between the two events, so the single binding counted next can
        // only come from the network not being in the trusted list.
        onWifi("CafeNet");
        AutoConnectHelper.Companion.getInstance().whenStatusChanged(app());
        assertEquals(1, AppHost.appConnections().size());
    }

    /** The current network is added to the trusted list, a swipe removes it again. */
    @Test
    public void trustedNetworksAddAndSwipeAway() {
        AppHost.bindVpnService();
        UserPref.getInstance().setAutoConnect(true);
        onWifi("CafeNet");
        // setup() runs create, start, resume and makes the activity visible, so the screen has
        // already read the current SSID when its text is checked.
        AutoConnectAcitivity screen = Robolectric.buildActivity(AutoConnectAcitivity.class).setup().get();
        assertEquals("CafeNet", ((TextView) screen.findViewById(R.id.tv_current_network)).getText().toString());
        // The tap adds the current SSID; getTrustedNetworks returns an array, so it is wrapped in
        // a list and assertEquals compares contents rather than identity.
        screen.findViewById(R.id.iv_current_wifi).performClick();
        assertEquals(Arrays.asList("CafeNet"), Arrays.asList(UserPref.getInstance().getTrustedNetworks()));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_trusted).getVisibility());
        RecyclerView list = screen.findViewById(R.id.rv_menu_list);
        // A RecyclerView creates no view holders until it is measured and laid out; without these
        // two calls findViewHolderForAdapterPosition(0) returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        // onSwiped is called on the activity with row 0's holder and both int arguments 0, in
        // place of a real swipe gesture.
        screen.onSwiped(list.findViewHolderForAdapterPosition(0), 0, 0);
        assertEquals(0, UserPref.getInstance().getTrustedNetworks().length);
    }

    /** With auto-connect off, removing a trusted network leaves auto-connect off. */
    @Test
    public void swipeWithAutoConnectOffKeepsItOff() {
        // Auto-connect is never turned on in this test, so the last check confirms that removing
        // the only trusted network does not switch it on.
        UserPref.getInstance().addTrustedNetwork("HomeNet");
        AutoConnectAcitivity screen = Robolectric.buildActivity(AutoConnectAcitivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.rv_menu_list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        screen.onSwiped(list.findViewHolderForAdapterPosition(0), 0, 0);
        assertEquals(0, UserPref.getInstance().getTrustedNetworks().length);
        assertFalse(UserPref.getInstance().getAutoConnect());
    }

    /** A purchase the server did not take is kept as a job; the job hands it on, where the purchase check stops an unverified one. */
    @Test
    public void purchaseRetryJobCarriesPurchase() throws Exception {
        // The purchase JSON carries this app's package name, purchaseState 0 and a purchase token,
        // built the same way a store reply is shaped.
        Purchase purchase = new Purchase("subs", "{\"orderId\":\"GPA.1\",\"packageName\":\"" + app().getPackageName()
                + "\",\"productId\":\"talretor_vpn_monthly_single_device\",\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"tok\"}", "");
        // The test looks the job up by schedulePurchaseJobTAG.hashCode(), so scheduling has to use
        // that id; with any other id getPendingJob returns null and the next line throws.
        ScheduleHitConfig.getInstance().schedulePurchase(purchase, "jane");
        JobScheduler scheduler = (JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = scheduler.getPendingJob(ScheduleHitConfig.schedulePurchaseJobTAG.hashCode());
        assertEquals(ScheduleJobService.class.getName(), job.getService().getClassName());
        // create() runs the service's onCreate; onStartJob then gets parameters built from the
        // pending job's own extras, so the purchase arrives as the scheduler would hand it over.
        ScheduleJobService service = Robolectric.buildService(ScheduleJobService.class).create().get();
        // A false return from onStartJob tells the scheduler no work is still running for this
        // job.
        assertFalse(service.onStartJob(parameters(job.getExtras())));
        // AppHost.settle waits 1000 ms before the toast count is read, so a toast shown by delayed
        // work would still be counted.
        AppHost.settle(1000);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    /** The platform's JobParameters for a job with the given extras (its constructor is hidden). */
    private static JobParameters parameters(PersistableBundle extras) throws Exception {
        // Any hidden constructor that takes a PersistableBundle will do; when several match, the
        // last one returned is kept.
        Constructor<?> constructor = null;
        for (Constructor<?> c : JobParameters.class.getDeclaredConstructors())
            if (Arrays.asList(c.getParameterTypes()).contains(PersistableBundle.class))
                constructor = c;
        // If no constructor matched, constructor is still null here and this line throws
        // NullPointerException.
        Class<?>[] types = constructor.getParameterTypes();
        Object[] args = new Object[types.length];
        // PersistableBundle slots get the extras, int, boolean and long slots get 0, false and 0L;
        // every other parameter type is left null.
        for (int i = 0; i < types.length; i++) {
            if (types[i] == PersistableBundle.class) args[i] = extras;
            else if (types[i] == int.class) args[i] = 0;
            else if (types[i] == boolean.class) args[i] = false;
            else if (types[i] == long.class) args[i] = 0L;
        }
        // The constructor is not public, so without setAccessible newInstance would throw
        // IllegalAccessException.
        constructor.setAccessible(true);
        return (JobParameters) constructor.newInstance(args);
    }

    /** VPN off on an open Wi-Fi with Smart Monitor on: the warning names the network. */
    @Test
    public void unsafeWifiNoticeNamesNetwork() {
        TalretorVpnPrefs.saveSmartMonitorSetting(app(), true);
        // Location access and Smart Monitor are the two settings in place here;
        // wifiNoticesOnlyWhenNeeded covers the case with Smart Monitor off.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        onWifi("CafeNet");
        NotifyUnSecureNetwork.startServiceWhenRequired(app());
        // nextAppService gives the next service start the app asked for, or null when there was
        // none, as wpa3WifiGetsNoNotice relies on.
        Intent started = AppHost.nextAppService();
        assertEquals(NotifyUnSecureNetwork.class.getName(), started.getComponent().getClassName());
        // The service is built from the very intent that was started, then onStartCommand runs
        // with flags 0 and startId 1; the warning text is read from the foreground notification it
        // posts.
        NotifyUnSecureNetwork service = Robolectric.buildService(NotifyUnSecureNetwork.class, started).create().startCommand(0, 1).get();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertTrue(shadowOf(shown).getContentText().toString().contains("CafeNet"));
    }

    /** A WPA3 network counts as secure, so no warning is started. */
    @Test
    public void wpa3WifiGetsNoNotice() {
        TalretorVpnPrefs.saveSmartMonitorSetting(app(), true);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        onWifi("HomeNet");
        // A scan result for the joined SSID whose capabilities include RSN-SAE, the WPA3 personal
        // marker, at -50 dBm on 2412 MHz; matching the SSID is what links it to the current
        // network.
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("HomeNet", "02:00:00:00:00:01", "[RSN-SAE-CCMP][ESS]", -50, 2412)));
        NotifyUnSecureNetwork.startServiceWhenRequired(app());
        assertNull(AppHost.nextAppService());
    }

    /** The reminder alarm fires and a notification leads to the VPN settings. */
    @Test
    public void wifiPermissionReminderOpensVpnSettings() throws Exception {
        // The reminder is set 60000 ms (one minute) ahead, but the test does not wait: it fires
        // the alarm's PendingIntent at once.
        Util.scheduleWifiPermissionNotification(app(), 60000);
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // operation.send() delivers the alarm's broadcast; idling the main looper then lets the
        // receiver run and post its notification.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification shown = notifications().get(0);
        // getSavedIntent exposes the intent wrapped in the notification's content PendingIntent,
        // so the tap target is checked without tapping.
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(VPNSettingsActivity.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra(VPNSettingsActivity.NOTIFICATION_PERMISSION, false));
    }

    /** The Play referrer broadcast stores the token and source. */
    @Test
    public void installReferrerStoresTokenAndSource() {
        // setPackage limits the broadcast to this app's own receivers; the referrer value ends up
        // split into the token and the source, as the two checks below expect.
        app().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app().getPackageName())
                .putExtra("referrer", "tok123-newsletter"));
        // Broadcasts are delivered on the main looper, so it must be idled before the preferences
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("tok123", SharedPreferencesUtilities.getString(app(), InstallReceiver.PREFS_REFERRER_TOKEN_KEY, null));
        assertEquals("newsletter", SharedPreferencesUtilities.getString(app(), InstallReceiver.PREFS_REFERRER_SOURCE_KEY, null));
    }

    /** Server rows through the provider: insert, query one, update, delete. */
    @Test
    public void serverTableThroughProvider() {
        ContentResolver resolver = app().getContentResolver();
        ContentValues row = new ContentValues();
        row.put(BrariliaVpnDbHelper.COL_SERVER_NAME, "Frankfurt");
        row.put(BrariliaVpnDbHelper.COL_SERVER_PORT, "1194");
        // insert returns the new row's URI; parseId takes its trailing number, and
        // getSingleServerUri turns that number into a URI for that row alone.
        Uri inserted = resolver.insert(BrariliaVpnContentProvider.getServerUri(), row);
        Uri one = BrariliaVpnContentProvider.getSingleServerUri(ContentUris.parseId(inserted));
        // Try-with-resources closes the cursor even when an assertion inside fails.
        try (Cursor c = resolver.query(one, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Frankfurt", c.getString(c.getColumnIndexOrThrow(BrariliaVpnDbHelper.COL_SERVER_NAME)));
        }
        row.put(BrariliaVpnDbHelper.COL_SERVER_NAME, "Paris");
        // The update goes through the table URI with a selection on the old name; a count of
        // exactly 1 shows the selection was applied and matched only the inserted row.
        assertEquals(1, resolver.update(BrariliaVpnContentProvider.getServerUri(), row, BrariliaVpnDbHelper.COL_SERVER_NAME + "=?", new String[]{"Frankfurt"}));
        // Delete goes through the single-row URI; the following query on the whole table must then
        // find 0 rows.
        assertEquals(1, resolver.delete(one, null, null));
        try (Cursor c = resolver.query(BrariliaVpnContentProvider.getServerUri(), null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    /** Binding with START_SERVICE gives the service itself; other binds get the OpenVPN binder. */
    @Test
    public void localBindingGivesService() {
        Intent bind = new Intent(app(), BrariliaOpenVpnService.class).setAction("de.blinkt.openvpn.START_SERVICE");
        // buildService hands this intent to the service, but create() alone does not bind, so
        // onBind is called by hand with the same intent.
        BrariliaOpenVpnService service = Robolectric.buildService(BrariliaOpenVpnService.class, bind).create().get();
        IBinder binder = service.onBind(bind);
        assertTrue(binder instanceof BrariliaOpenVpnService.LocalBinder);
        assertEquals(service, ((BrariliaOpenVpnService.LocalBinder) binder).getService());
        assertFalse(service.onBind(new Intent(app(), BrariliaOpenVpnService.class)) instanceof BrariliaOpenVpnService.LocalBinder);
    }

    /** A free user joins the free topics; background and VPN off change their topics. */
    @Test
    public void pushTopicsFollowState() {
        // ShadowLog keeps entries across tests in the same process, so it is cleared first or
        // older subscription lines would enter the list compared below.
        ShadowLog.clear();
        LocalyticsTrackers trackers = LocalyticsTrackers.Companion.getInstance();
        // The three calls run in this order and the expected list follows it: two subscriptions
        // for a free user, one for the background channel, then one unsubscribe for the VPN-off
        // event.
        trackers.subscribePaidUser(app());
        trackers.addToBackgroundChannels();
        trackers.addVPNOFFEvent();
        List<String> changes = new ArrayList<>();
        // Only entries tagged FirebaseMessaging are kept; the assertion requires exactly these
        // four messages in this order, so an extra or reordered topic change fails it.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseMessaging"))
            changes.add(item.msg);
        assertEquals(Arrays.asList("subscribe topic FreeUsers", "subscribe topic Free", "subscribe topic Background",
                "unsubscribe topic VPN_ON"), changes);
    }

    /** Wi-Fi notices stay away when not needed: Smart Monitor off, or already on with location access. */
    @Test
    public void wifiNoticesOnlyWhenNeeded() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        onWifi("CafeNet");
        // Smart Monitor is still off at this point, so no service start is recorded even with
        // location granted and the device on Wi-Fi.
        NotifyUnSecureNetwork.startServiceWhenRequired(app());
        assertNull(AppHost.nextAppService());
        // Smart Monitor is turned on only now, with location already granted, for the alarm
        // receiver's case.
        TalretorVpnPrefs.saveSmartMonitorSetting(app(), true);
        // onReceive is called directly with an intent carrying the receiver's ACTION, without
        // going through broadcast delivery.
        new WifiNotificationAlarmReceiver().onReceive(app(), new Intent(WifiNotificationAlarmReceiver.ACTION));
        assertTrue(notifications().isEmpty());
    }

    /** Referrers from a campaign (utm_source) or without a value store nothing. */
    @Test
    public void campaignOrEmptyReferrerStoresNothing() {
        // Both referrers go straight to onReceive; afterwards the token key is still absent, which
        // the read with null as default shows.
        InstallReceiver receiver = new InstallReceiver();
        receiver.onReceive(app(), new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=mail-x"));
        receiver.onReceive(app(), new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", ""));
        assertNull(SharedPreferencesUtilities.getString(app(), InstallReceiver.PREFS_REFERRER_TOKEN_KEY, null));
    }

    /** The provider refuses a URI outside its table. */
    @Test(expected = IllegalArgumentException.class)
    public void providerRejectsUnknownUri() {
        // getType on a path the provider does not match throws IllegalArgumentException, which the
        // annotation expects; any other outcome fails the test.
        app().getContentResolver().getType(Uri.parse("content://" + BrariliaVpnContentProvider.AUTHORITY + "/regions"));
    }

    /** The Wi-Fi job's network watch auto-connects only while the app was in the background. */
    @Test
    public void wifiJobAutoConnectsOnlyFromBackground() throws Exception {
        AppHost.bindVpnService();
        UserPref.getInstance().setAutoConnect(true);
        UserPref.getInstance().setIsTutorialScreenShowed(true);
        onWifi("CafeNet");
        // The job is queued under the hash of the scheduleWifiStatusChange tag, which is how it is
        // looked up next.
        ScheduleHitConfig.getInstance().scheduleWifiStatusChange();
        JobScheduler scheduler = (JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = scheduler.getPendingJob(ScheduleHitConfig.scheduleWifiStatusChange.hashCode());
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Callbacks registered before the job runs are copied first, so the one the job adds can
        // be found by difference.
        List<ConnectivityManager.NetworkCallback> watches = new ArrayList<>(shadowOf(cm).getNetworkCallbacks());
        ScheduleJobService service = Robolectric.buildService(ScheduleJobService.class).create().get();
        // Running the job registers a network callback; removing the earlier ones leaves only that
        // new one.
        assertFalse(service.onStartJob(parameters(job.getExtras())));
        List<ConnectivityManager.NetworkCallback> added = new ArrayList<>(shadowOf(cm).getNetworkCallbacks());
        added.removeAll(watches);
        ConnectivityManager.NetworkCallback watch = added.get(0);
        // A second run of the same job must not register another callback: the count stays exactly
        // one above the copy taken before.
        assertFalse(service.onStartJob(parameters(job.getExtras())));
        assertEquals(watches.size() + 1, shadowOf(cm).getNetworkCallbacks().size());
        // The same callback is fired twice with a null Network; only the call made while the
        // background flag is true records a VPN binding.
        UserPref.getInstance().setMyAppWasInBackground(false);
        watch.onAvailable(null);
        assertTrue(AppHost.appConnections().isEmpty());
        UserPref.getInstance().setMyAppWasInBackground(true);
        watch.onAvailable(null);
        assertEquals(1, AppHost.appConnections().size());
    }
}
