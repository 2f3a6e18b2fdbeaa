/*
 * Runs the OpenVPN tunnel as a foreground service, extending the library's OpenVPNService with its
 * own status notification, status fan-out and traffic accounting. The base class reports each
 * connection level to updateState, which records it, publishes it through preferences, EventBus
 * and a broadcast, and redraws the ongoing notification. Reaching LEVEL_CONNECTED enables
 * updateByteCount, which adds the session's bytes to the total kept by TrafficController. For
 * unpaid users it then checks that total against the limit and fires out-of-data alerts configured
 * as JSON in UserPref. Clients that bind with the START_SERVICE action get the instance itself
 * through LocalBinder.
 */
package com.talretor.securebrowser.vpn.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brarilia.common.dialogs.RateMeDialogUtils;
import com.brarilia.common.utils.SharedPreferencesUtilities;
import com.talretor.securebrowser.R;
import com.talretor.securebrowser.helpers.GlobalVariables;
import com.talretor.securebrowser.helpers.PlistHelper;
import com.talretor.securebrowser.helpers.logger.Logger;
import com.talretor.securebrowser.helpers.sharedpref.UserPref;
import com.talretor.securebrowser.util.JsonUtils;
import com.talretor.securebrowser.util.NotificationHandler;
import com.talretor.securebrowser.vpn.eventbus.VpnStatusEvent;
import com.talretor.securebrowser.vpn.ui.main.VpnActivity;
import com.talretor.securebrowser.vpn.util.TalretorVpnPrefs;
import com.talretor.securebrowser.vpn.util.TrafficController;
import com.talretor.securebrowser.vpn.util.Util;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;
import de.blinkt.openvpn.core.VpnStatus.ConnectionStatus;
import de.greenrobot.event.EventBus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class BrariliaOpenVpnService extends OpenVPNService {

    /**
     * Holds 1,048,576, so dividing a byte count by it gives whole mebibytes, and the limits below
     * are multiples of it.
     */
    public static final long BYTE = 1024 * 1024;
    /**
     * Each _L/_G pair marks a 10 MiB window around a traffic mark, here 145–155 MiB, that
     * checkAndSetTrafficLimitReached tests with inclusive bounds.
     */
    private static final long FIRST_LIMIT_TRAFFIC_G = BYTE * 155;
    private static final long FIRST_LIMIT_TRAFFIC_L = BYTE * 145;

    private static final long SECOND_LIMIT_TRAFFIC_G = BYTE * 205;
    private static final long SECOND_LIMIT_TRAFFIC_L = BYTE * 195;

    private static final long THIRD_LIMIT_TRAFFIC_G = BYTE * 255;
    private static final long THIRD_LIMIT_TRAFFIC_L = BYTE * 245;
    /**
     * Preference key for the flag set once traffic first lands in one of the windows.
     */
    public static final String SHOW_RATE_DIALOG_FOR_TRAFFIC_LIMIT = "show_rate_dialog_for_traffic";

    /**
     * Preference key for the traffic in MiB saved with that flag.
     */
    public static final String SHOW_RATE_DIALOG_TRAFFIC = "show_rate_dialog_traffic";

    /**
     * Last level passed to updateState; it starts as not connected until the base class reports a
     * state.
     */
    private ConnectionStatus connectionStatus = ConnectionStatus.LEVEL_NOTCONNECTED;
    /**
     * Static, so it is shared by every instance and reader; updateState sets it on the no-process
     * message and clears it on the connected message.
     */
    public static boolean noProcessRunning;

    public ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    /**
     * Gates updateByteCount; it is true only between a LEVEL_CONNECTED update and the next update
     * at another level.
     */
    private boolean mDisplayBytecount = false;
    /**
     * Connection start time, used as the notification timestamp so its chronometer counts from
     * connect.
     */
    private long mConnecttime;
    /**
     * Chooses the notification title; it is null when no profile was resolved.
     */
    private VpnProfile mProfile;

    /**
     * A single binder is reused for every START_SERVICE bind.
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * Used by both notify and startForeground, so each update replaces the one foreground
     * notification in place.
     */
    private static final int OPENVPN_STATUS = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Resolves the profile before super runs, so notifications raised during startup already
        // see it.
        if (intent != null && intent.hasExtra(getPackageName() + ".profileUUID")) {

            String profileUUID = intent.getStringExtra(getPackageName() + ".profileUUID");
            mProfile = ProfileManager.get(this, profileUUID);
        } else {
            // With no profile extra, such as a restart with a null intent, it falls back to the
            // last connected profile.
            mProfile = ProfileManager.getLastConnectedProfile(this, false);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onRevoke() {
        // Passes the session traffic to TrafficController before the base class handles the
        // revoke, so the teardown does not skip it.
        TrafficController trafficController = TrafficController.getInstance(getApplicationContext());
        trafficController.applyNewTraffic();
        super.onRevoke();
    }

    @Override
    public void processDied() {
        // Same traffic hand-off as onRevoke, for when the OpenVPN process exits.
        TrafficController trafficController = TrafficController.getInstance(getApplicationContext());
        trafficController.applyNewTraffic();
        super.processDied();
    }

    /**
     * A when of 0 keeps the builder's default time; lowpriority adds minimum priority and a
     * chronometer through jbNotificationExtras.
     */
    public void showNotification(String msg, String tickerText, boolean lowpriority, long when,
                                 ConnectionStatus status) {

        // Components of this app listening for CONNECTED_ACTION get it on every connected redraw,
        // including each byte-count update.
        if (status == ConnectionStatus.LEVEL_CONNECTED) {
            Intent intent = new Intent("CONNECTED_ACTION");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }

        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);

        // Re-creating a channel with an existing id does not add a duplicate, so this is repeated
        // on every call.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "com.invincibull.vpn";
            String channelName = "Invincibill VPN";
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(chan);
        }

        int icon = getIconByConnectionStatus(status);

        android.app.Notification.Builder nbuilder;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "com.invincibull.vpn";

            nbuilder = new android.app.Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
        } else {
            nbuilder = new android.app.Notification.Builder(this);
        }

        // The title shows the app name whenever a profile is known, whatever the connection level.
        if (mProfile != null) {
            nbuilder.setContentTitle(getString(R.string.app_name));
        } else {
            nbuilder.setContentTitle(getString(R.string.notifcation_title_notconnect));
        }

        nbuilder.setContentText(msg);
        // Byte-count updates arrive often, and this keeps each redraw from sounding or vibrating
        // again.
        nbuilder.setOnlyAlertOnce(true);
        nbuilder.setOngoing(true);
        nbuilder.setContentIntent(getMainActivityPendingIntent());
        nbuilder.setSmallIcon(icon);
        // updateState passes 0 here, so only byte-count updates pin the time to mConnecttime.
        if (when != 0) {
            nbuilder.setWhen(when);
        }

        // Try to set the priority available since API 16 (Jellybean)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            jbNotificationExtras(lowpriority, nbuilder);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            lpNotificationExtras(nbuilder);

        if (tickerText != null && !tickerText.equals("")) {
            nbuilder.setTicker(tickerText);
        }

        Notification notification = nbuilder.getNotification();

        mNotificationManager.notify(OPENVPN_STATUS, notification);
        // Re-posting under the same id keeps the service in the foreground while the content
        // changes.
        startForeground(OPENVPN_STATUS, notification);
    }


    /**
     * Maps each level to a status icon: offline for failure and idle, outline while waiting, halo
     * once the server replied, and the connected icon as the fallback.
     */
    private int getIconByConnectionStatus(ConnectionStatus level) {
        switch (level) {
            case LEVEL_CONNECTED:
                return R.drawable.ic_stat_vpn;

            case LEVEL_AUTH_FAILED:
            case LEVEL_NONETWORK:
            case LEVEL_NOTCONNECTED:
                return R.drawable.ic_stat_vpn_offline;

            case LEVEL_CONNECTING_NO_SERVER_REPLY_YET:
            case LEVEL_WAITING_FOR_USER_INPUT:
                return R.drawable.ic_stat_vpn_outline;

            case LEVEL_CONNECTING_SERVER_REPLIED:
                return R.drawable.ic_stat_vpn_empty_halo;

            case LEVEL_VPNPAUSED:
                return android.R.drawable.ic_media_pause;

            default:
                return R.drawable.ic_stat_vpn;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void lpNotificationExtras(android.app.Notification.Builder nbuilder) {
        nbuilder.setCategory(android.app.Notification.CATEGORY_SERVICE);
        nbuilder.setLocalOnly(true);
    }

    /**
     * Calls the builder through reflection; if any call fails, the exception is logged and the
     * notification is still posted, but without the actions that were not added yet.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void jbNotificationExtras(boolean lowpriority, android.app.Notification.Builder nbuilder) {
        try {
            // Only byte-count redraws pass true, so the minimum priority and the running timer
            // apply while connected.
            if (lowpriority) {
                Method setpriority = nbuilder.getClass().getMethod("setPriority", int.class);
                setpriority.invoke(nbuilder, Notification.PRIORITY_MIN);

                Method setUsesChronometer = nbuilder.getClass().getMethod("setUsesChronometer", boolean.class);
                setUsesChronometer.invoke(nbuilder, true);
            }
            // The disconnect action opens VpnActivity with the DISCONNECT_VPN action; that action
            // makes its PendingIntent distinct from the content intent, which also uses request
            // code 0.
            Intent disconnectVPN = new Intent(this, VpnActivity.class);
            disconnectVPN.setAction("de.blinkt.openvpn.DISCONNECT_VPN");
            PendingIntent disconnectPendingIntent = PendingIntent.getActivity(this, 0, disconnectVPN, PendingIntent.FLAG_IMMUTABLE);

            String cancelconnection = getString(R.string.cancel_connection);

            Method addAction = nbuilder.getClass().getMethod("addAction", int.class, CharSequence.class, PendingIntent.class);

            addAction.invoke(nbuilder, android.R.drawable.ic_menu_close_clear_cancel, cancelconnection,
                    disconnectPendingIntent);
        } catch (NoSuchMethodException | IllegalArgumentException | InvocationTargetException | IllegalAccessException nsm) {
            // The failure goes to the OpenVPN log instead of stopping the notification.
            VpnStatus.logException(nsm);

        }
    }

    /**
     * Called by the base class on each state change; the level is stored and published before the
     * early return below, so listeners also see LEVEL_WAITING_FOR_USER_INPUT.
     */
    @Override
    public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level) {

        connectionStatus = level;

        Logger.logI(BrariliaOpenVpnService.class.getSimpleName(), logmessage + " Connection level -- " + level);
        // Saving the level lets code that was not running during the change read the latest status
        // later.
        TalretorVpnPrefs.saveVpnConnectionStatus(this, level);
        EventBus.getDefault().post(new VpnStatusEvent(level));

        // Only receivers holding ACCESS_NETWORK_STATE get this broadcast.
        doSendBroadcast(state, level);

        Log.e("State", level.toString());

        // Leaves the current notification in place while the user is being asked for input.
        if (level == ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT) {
            return;

        } else if (level == ConnectionStatus.LEVEL_CONNECTED) {
            // Enables byte-count display and records the start time used as the notification
            // timestamp.
            mDisplayBytecount = true;
            mConnecttime = System.currentTimeMillis();
        } else {
            mDisplayBytecount = false;
        }

        // The flag is set by comparing the localized text with known strings; any other message
        // leaves noProcessRunning unchanged.
        String msg = getString(localizedResId);

        if (msg.equals(getString(R.string.state_noprocess))) {
            noProcessRunning = true;
        } else if (msg.equals(getString(R.string.state_connected))) {
            noProcessRunning = false;
        }
        // The body is the latest clean log line and the state text becomes the ticker, at default
        // priority.
        showNotification(VpnStatus.getLastCleanLogMessage(this), msg, false, 0, level);
    }

    private void setVpnIcon() {
        if (GlobalVariables.getInstnace().currentHomeFragment != null) {
            if (GlobalVariables.getInstnace().currentHomeFragment.isAdded() && GlobalVariables.getInstnace().currentHomeFragment.isVisible())
                GlobalVariables.getInstnace().currentHomeFragment.setVpnIcon();
        }
    }

    /**
     * Both the level name and the raw state string go into the broadcast, under the status and
     * detailstatus extras.
     */
    private void doSendBroadcast(String state, ConnectionStatus level) {
        Intent vpnstatus = new Intent();
        vpnstatus.setAction("com.brarilia.openvpnwrapper.VPN_STATUS");
        vpnstatus.putExtra("status", level.toString());
        vpnstatus.putExtra("detailstatus", state);
        sendBroadcast(vpnstatus, "android.permission.ACCESS_NETWORK_STATE");
    }

    // Shows the configured out-of-data alert for the next remaining-traffic threshold that was reached
    private synchronized ArrayList<PlistHelper.OutOfDataNotification> onRegistered(long totalTraffic, long trafficLimit) {
        new HashMap<>();
        // Scaled by 100 and floored back to a whole percent. Example: limit 500 MB, total 400 MB
        // gives 100·100/500 = 20, then 2000, floor 2000, /100 = 20% remaining.
        double remainingTraffic = (double) (trafficLimit - totalTraffic) * 100.0;
        int percentRemaining = (int) (Math.floor(remainingTraffic / (double) trafficLimit * 100.0) / 100.0);
        String notificationJson = UserPref.getInstance().getNotificatioJson();
        String percentageJson = UserPref.getInstance().getNotificatioPersentageJson();
        ArrayList<PlistHelper.OutOfDataNotification> outOfDataNotifications = new ArrayList<>();
        // With no stored notification JSON the list stays empty, so nothing can fire.
        if (!TextUtils.isEmpty(notificationJson)) {
            outOfDataNotifications = ((PlistHelper.OutOfDataNotificationModel) JsonUtils.convertJsonToModel(notificationJson,
                    PlistHelper.OutOfDataNotificationModel.class)).getOutOfDataNotifications();
        }
        Integer[] percentages = new Integer[0];
        if (!TextUtils.isEmpty(percentageJson)) {
            percentages = (Integer[]) JsonUtils.convertJsonToModel(percentageJson, Integer[].class);
        }
        int position;
        if (percentages != null && percentages.length > 0) {
            // Arrays.binarySearch needs the stored percentages in ascending order for its result
            // to be meaningful.
            int searchResult = Arrays.binarySearch(percentages, Integer.valueOf(percentRemaining));
            // On an exact hit position is index+1, so threshold is that entry. On a miss,
            // threshold is the smallest entry above the remaining percent. Example: [0,10,25,50]
            // with 20% returns −3, so position 3 and threshold 25.
            if (searchResult >= 0) {
                position = searchResult + 1;
            } else {
                // insertion point + 1
                position = -searchResult;
            }
        } else {
            position = -1;
        }
        // A remaining percent above every entry gives length+1 and is skipped, as are an empty or
        // unparsed list.
        if (position != -1 && position <= percentages.length) {
            int threshold = percentages[position - 1];
            for (int i = 0; i < outOfDataNotifications.size(); i++) {
                PlistHelper.OutOfDataNotification outOfDataNotification = outOfDataNotifications.get(i);
                // The stored range must be above the threshold, so one threshold cannot fire again
                // until the range is raised elsewhere.
                if (outOfDataNotification.isEnable() && UserPref.getInstance().getcurrentRange() > threshold
                        && threshold == outOfDataNotification.getPercent_remaining()) {
                    // Lowering the range to this threshold and saving it for the in-app message
                    // happens before the alert type is checked.
                    UserPref.getInstance().setcurrentRange(threshold);
                    UserPref.getInstance().setInappMassege(threshold);
                    // The "both" type posts the system notification and opens VpnActivity if it is
                    // not already running.
                    if (outOfDataNotification.getAlert_type().equals("both")) {
                        UserPref.getInstance().setPushMassege(true);
                        showInsecureWifiNotification(this, outOfDataNotification.getDeep_link_url(), outOfDataNotification.getMsg());
                        if (!VpnActivity.I_AM_ALIVE) {
                            Intent intent = new Intent(this, VpnActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                        break;
                    }
                    if (outOfDataNotification.getAlert_type().equals("notification")) {
                        UserPref.getInstance().setPushMassege(true);
                        showInsecureWifiNotification(this, outOfDataNotification.getDeep_link_url(), outOfDataNotification.getMsg());
                        break;
                    }
                    // An "inapp" alert only opens the activity, and only if it is not already
                    // alive.
                    if (outOfDataNotification.getAlert_type().equals("inapp") && !VpnActivity.I_AM_ALIVE) {
                        Intent intent = new Intent(this, VpnActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                    // Only the first matching entry is handled, whatever its alert type.
                    break;
                }
            }
        }
        // The parsed list goes back to updateByteCount, which looks in it for the 0% entry.
        return outOfDataNotifications;
    }

    public class LocalBinder extends Binder {
        public BrariliaOpenVpnService getService() {
            // Return this instance so clients can call public methods
            return BrariliaOpenVpnService.this;
        }
    }

    /**
     * START_SERVICE binds get the local binder for direct calls on this instance; other actions
     * get the base class's binder.
     */
    @Override
    public IBinder onBind(Intent intent) {

        String action = intent.getAction();
        if (action != null && action.equals("de.blinkt.openvpn.START_SERVICE")
                ) {
            return mBinder;
        } else {
            return super.onBind(intent);
        }
    }

    private PendingIntent getMainActivityPendingIntent() {
        Intent intent = new Intent(getBaseContext(), VpnActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // Request code 0 with only the immutable flag means every call returns the same
        // PendingIntent for this intent.
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    PendingIntent getLogPendingIntent() {
        return getMainActivityPendingIntent();
    }


    /**
     * in and out are this session's running totals, so the stored traffic plus their sum gives the
     * overall total.
     */
    @Override
    public void updateByteCount(long in, long out, long diffIn, long diffOut) {
        if (mDisplayBytecount) {
            String netstat;
            TrafficController trafficController = TrafficController.getInstance(getApplicationContext());
            long currentSessionInTraffic = in + out;
            long totalTraffic = trafficController.getTraffic() + currentSessionInTraffic;
            // Runs on the total before updateNewTraffic records the session bytes.
            checkAndSetTrafficLimitReached(totalTraffic);
            trafficController.updateNewTraffic(currentSessionInTraffic);
            long trafficLimit = trafficController.getTrafficLimit();
            // Paid users skip limits and alerts and see the unlimited text.
            if (!TrafficController.getInstance(this).isPaid()) {
                ArrayList<PlistHelper.OutOfDataNotification> outOfDataNotifications = onRegistered(totalTraffic, trafficLimit);
                // At or over the limit, the first 0% entry can alert, the limit timer starts,
                // auto-connect is turned off, and the method returns without redrawing the status
                // notification.
                if (totalTraffic >= trafficLimit) {
                    for (int i = 0; i < outOfDataNotifications.size(); i++) {
                        // The range is set to 0 before the alert type is checked, so an "inapp" 0%
                        // entry only updates preferences here.
                        if (outOfDataNotifications.get(i).getPercent_remaining() == 0) {
                            UserPref.getInstance().setcurrentRange(0);
                            UserPref.getInstance().setInappMassege(0);

                            if (outOfDataNotifications.get(i).getAlert_type().equals("both")) {
                                UserPref.getInstance().setPushMassege(true);
                                showInsecureWifiNotification(this, outOfDataNotifications.get(i).getDeep_link_url(), outOfDataNotifications.get(i).getMsg());
                            } else if (outOfDataNotifications.get(i).getAlert_type().equals("notification")) {
                                UserPref.getInstance().setPushMassege(true);
                                showInsecureWifiNotification(this, outOfDataNotifications.get(i).getDeep_link_url(), outOfDataNotifications.get(i).getMsg());
                            }
                            break;
                        }
                    }
                    trafficController.runTrafficLimitTimer(this, getApplicationContext(), totalTraffic);
                    UserPref.getInstance().setAutoConnect(false);
                    return;
                }
                // Shows what is left under the limit in human-readable units.
                netstat = getString(R.string.traffic_notification_description_limited,
                        Util.humanReadableByteCount(trafficLimit - totalTraffic, false));
            } else {
                netstat = getString(R.string.traffic_notification_description_unlimited);
            }
            // Low priority with mConnecttime, so the running timer counts from the connect time.
            showNotification(netstat, null, true, mConnecttime, ConnectionStatus.LEVEL_CONNECTED);
        }
    }

    /**
     * Posts an out-of-data alert on its own channel; fixed id 12319 means each new alert replaces
     * the last, and it is dismissed when tapped.
     */
    private void showInsecureWifiNotification(Context context, String action, String message) {
        NotificationHandler.Companion.getInstance().init(context);
        // The deep link becomes the tap intent; request code 0 with FLAG_UPDATE_CURRENT means a
        // new link replaces the extras of a pending intent already issued.
        PendingIntent pendingData = PendingIntent.getActivity(context, 0, NotificationHandler.Companion.getInstance().processIntent(action), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "com.invincibull.exaustedtraffic";
            String channelName = "Invincibill VPN Exaust";
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(chan);
        }
        Notification mBuilder = new NotificationCompat.Builder(context, "com.invincibull.exaustedtraffic")
                .setSmallIcon(R.drawable.info_icon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.app_icon))
                .setContentText(message)
                .setContentIntent(pendingData)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .build();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(12319, mBuilder);
    }

    /**
     * Does nothing once the app is rated. After the flag is set, every call overwrites the saved
     * MiB value. Example: 150·1,048,576 bytes falls in the first window, so the flag is set and
     * 150 is saved.
     */
    private void checkAndSetTrafficLimitReached(long bytes) {

        if (RateMeDialogUtils.isAppRated(this)) {
            return;
        }
        if (SharedPreferencesUtilities.getBoolean(this, SHOW_RATE_DIALOG_FOR_TRAFFIC_LIMIT, false)) {
            SharedPreferencesUtilities.putLong(this, SHOW_RATE_DIALOG_TRAFFIC, bytes / BYTE);
        } else if ((bytes >= FIRST_LIMIT_TRAFFIC_L && bytes <= FIRST_LIMIT_TRAFFIC_G)
                || (bytes >= SECOND_LIMIT_TRAFFIC_L && bytes <= SECOND_LIMIT_TRAFFIC_G)
                || (bytes >= THIRD_LIMIT_TRAFFIC_L && bytes <= THIRD_LIMIT_TRAFFIC_G)) {
            // Traffic outside all three windows, such as 170 MiB, leaves both preferences
            // untouched.
            SharedPreferencesUtilities.putBoolean(this, SHOW_RATE_DIALOG_FOR_TRAFFIC_LIMIT, true);
            SharedPreferencesUtilities.putLong(this, SHOW_RATE_DIALOG_TRAFFIC, bytes / BYTE);
        }
    }

}
