/*
 * Shows a foreground warning while the device sits on an insecure Wi-Fi with the VPN off, and
 * removes it when that stops being true. Callers use startServiceWhenRequired, which runs
 * isRequired and then starts or stops the service. Once running, the service registers a network
 * callback that calls recheck whenever a network appears or disappears. recheck then either
 * refreshes the notification or stops the service. onDestroy undoes the registration and removes
 * the notification.
 */
package com.talretor.securebrowser.service;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.talretor.securebrowser.R;
import com.talretor.securebrowser.helpers.logger.Logger;
import com.talretor.securebrowser.helpers.security.WifiSecurityHelper;
import com.talretor.securebrowser.vpn.TalretorVPNApplication;
import com.talretor.securebrowser.vpn.ui.main.VpnActivity;
import com.talretor.securebrowser.vpn.util.TalretorVpnPrefs;
import com.talretor.securebrowser.vpn.util.VpnUtil;

/**
 * Smart Monitor: while the VPN is off and the device is on a Wi-Fi network that is not secure, a
 * foreground notification warns the user and opens the VPN screen. The service watches network
 * changes and stops itself as soon as the warning no longer applies.
 */
public class NotifyUnSecureNetwork extends Service {
    private static final String TAG = NotifyUnSecureNetwork.class.getSimpleName();
    private static final String CHANNEL_ID = "com.talretor.securebrowser.unsecure_network";
    /**
     * The same id names the notification, its later updates, and the request code of its
     * PendingIntent.
     */
    private static final int NOTIFICATION_ID = 4711;

    /**
     * Registered in onCreate and unregistered in onDestroy. It stays null when no
     * ConnectivityManager is available.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Starts the warning when Smart Monitor is on, the VPN is off and the current Wi-Fi is not
     * secure; otherwise stops a running one.
     */
    public static void startServiceWhenRequired(Context context) {
        // Stopping a service that is not running has no effect, so this is also the path that
        // turns the warning off.
        if (!isRequired(context)) {
            context.stopService(new Intent(context, NotifyUnSecureNetwork.class));
            return;
        }
        // Start failures are logged rather than thrown, so callers need no error handling. The
        // warning is simply not shown.
        try {
            ContextCompat.startForegroundService(context, new Intent(context, NotifyUnSecureNetwork.class));
        } catch (IllegalStateException | SecurityException e) {
            Logger.logE(TAG, "unable to start the network notifier " + e);
        }
    }

    public static void stopService() {
        // Uses the application instance, so a caller needs no context; without one, nothing
        // happens.
        Context context = TalretorVPNApplication.getInstance();
        if (context != null) {
            context.stopService(new Intent(context, NotifyUnSecureNetwork.class));
        }
    }

    /**
     * Smart Monitor judges a network only with location access: without it the SSID and the scan
     * results are hidden (and a location service may not run in the foreground).
     */
    static boolean isRequired(Context context) {
        // The cheap preference and VPN checks come first. The Wi-Fi helper is consulted only once
        // location access is granted.
        if (!TalretorVpnPrefs.isSmartMonitorEnabled(context) || VpnUtil.isVpnActive(context)
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        WifiSecurityHelper helper = WifiSecurityHelper.getInstance();
        // A network that is not Wi-Fi never needs the warning, whatever its security.
        return helper.isWifiNetwork(context) && !helper.getNetworkType(context).isSecure();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm != null) {
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    recheck();
                }

                @Override
                public void onLost(Network network) {
                    recheck();
                }
            };
            // A request with builder defaults is not limited to Wi-Fi, so any matching network
            // change triggers a recheck.
            cm.registerNetworkCallback(new NetworkRequest.Builder().build(), networkCallback);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground comes first: a service started with startForegroundService must call it.
        startForeground(NOTIFICATION_ID, buildNotification());
        // When conditions changed before the start arrived, the notification shown above is
        // removed again through stopSelf and then onDestroy.
        if (!isRequired(this)) {
            stopSelf();
        }
        // The service is not restarted after its process is killed; startServiceWhenRequired has
        // to run again.
        return START_NOT_STICKY;
    }

    private void recheck() {
        if (isRequired(this)) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) {
                // Posting under the same id replaces the text, for example with a new SSID.
                // setOnlyAlertOnce keeps the update silent.
                nm.notify(NOTIFICATION_ID, buildNotification());
            }
        } else {
            stopSelf();
        }
    }

    private android.app.Notification buildNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
            // Creating a channel that already exists is harmless, so this runs on every build.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.unsecure_network_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }
        String ssid = WifiSecurityHelper.getInstance().getSsid(this);
        // With no readable SSID, a generic public-Wi-Fi message is used instead of the named one.
        String msg = TextUtils.isEmpty(ssid) ? getString(R.string.you_are_in_public_wifi_msg)
                : getString(R.string.unsecure_network_msg, ssid);

        Intent open = new Intent(this, VpnActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12 on. The constant exists
        // from API 23, hence the check.
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(getString(R.string.unsecure_network_title))
                .setContentText(msg)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setOnlyAlertOnce(true)
                .setContentIntent(PendingIntent.getActivity(this, NOTIFICATION_ID, open, piFlags))
                .build();
    }

    @Override
    public void onDestroy() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm != null && networkCallback != null) {
            cm.unregisterNetworkCallback(networkCallback);
        }
        // Passing true also removes the notification, so no warning outlives the service.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started and never bound.
        return null;
    }
}
