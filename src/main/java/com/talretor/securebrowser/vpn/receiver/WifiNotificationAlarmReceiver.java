/*
 * Shows a reminder notification when the scheduled alarm broadcast arrives, unless location access
 * is already granted and Smart Monitor is enabled. Control runs straight through onReceive: it
 * filters the action, checks the permission and the preference, makes sure the channel exists,
 * then posts one notification whose tap starts VPNSettingsActivity with the
 * NOTIFICATION_PERMISSION extra set to true.
 */
package com.talretor.securebrowser.vpn.receiver;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.talretor.securebrowser.R;
import com.talretor.securebrowser.vpn.ui.main.VPNSettingsActivity;
import com.talretor.securebrowser.vpn.util.TalretorVpnPrefs;

/**
 * Fires for the alarm set by Util.scheduleWifiPermissionNotification: reminds the user to allow
 * location access so Smart Monitor can check Wi-Fi networks. The notification opens the VPN
 * settings, which then act as if Smart Monitor had been switched on.
 */
public class WifiNotificationAlarmReceiver extends BroadcastReceiver {
    /**
     * Only an intent carrying exactly this action is handled; every other broadcast returns at
     * once.
     */
    public static final String ACTION = "android.brarilia.vpn.postponed.NotificationAlarm";
    private static final String CHANNEL_ID = "com.talretor.securebrowser.wifi_permission";
    /**
     * Used both as the notification id and as the PendingIntent request code, so a later alarm
     * replaces a notification that is still showing instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 4712;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION.equals(intent.getAction())) {
            return;
        }
        // Cases: granted and enabled returns silently; granted but Smart Monitor off still
        // notifies; not granted notifies whatever the preference says.
        boolean locationGranted = ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // Nothing left to ask for when Smart Monitor already runs with the permission.
        if (locationGranted && TalretorVpnPrefs.isSmartMonitorEnabled(context)) {
            return;
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        // Channels exist only from API 26; creating the channel again on each alarm keeps the same
        // id, so one channel serves every reminder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.smart_monitor), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent open = new Intent(context, VPNSettingsActivity.class);
        open.putExtra(VPNSettingsActivity.NOTIFICATION_PERMISSION, true);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with this request
        // code; FLAG_IMMUTABLE exists from API 23 and is required on recent platforms.
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        // The same text feeds the collapsed line and BigTextStyle, so a long message is shown in
        // full when the notification is expanded.
        String msg = context.getString(R.string.wifi_permission_notification_msg);
        nm.notify(NOTIFICATION_ID, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(context.getString(R.string.wifi_permission_notification_title))
                .setContentText(msg)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, NOTIFICATION_ID, open, piFlags))
                .build());
    }
}
