/*
 * Static helpers for the VPN screens: a network check, byte-count formatting and parsing, package
 * lookups, flag drawable lookup by region, version-dependent color lookup, and scheduling the
 * Wi-Fi permission notification through AlarmManager.
 */
package com.talretor.securebrowser.vpn.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import com.brarilia.common.utils.SharedPreferencesUtilities;
import com.talretor.securebrowser.helpers.logger.Logger;
import com.talretor.securebrowser.vpn.TalretorVPNApplication;
import com.talretor.securebrowser.vpn.receiver.WifiNotificationAlarmReceiver;

import java.util.Date;
import java.util.Locale;

public class Util {

    public static final String TAG = Util.class.getSimpleName();

    private static final Object lock = new Object();

    /**
     * A null context gives false; otherwise the device counts as online only when there is an
     * active network and it reports itself as connected.
     */
    public static boolean isNetworkConnected(Context context) {

        boolean networkConnected = false;

        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            networkConnected = activeNetwork != null && activeNetwork.isConnected();

        }

        return networkConnected;
    }

    /**
     * With si=false, bytes are shown in powers of 1024; for example 1536 gives exp 1, prefix "K"
     * and "1.5 KB". With si=true the value is first turned into bits and shown in powers of 1000.
     * The decimal separator follows the default locale.
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        if (si) {
            bytes *= 8;
        }

        final int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + (si ? " bit" : " B");
        }
        // exp is the largest power of the unit that does not exceed the value, and it picks the
        // prefix letter at index exp-1.
        final int exp = (int) (Math.log(bytes) / Math.log(unit));
        final String pre = ((si ? "kMGTPE" : "KMGTPE").charAt(exp - 1)) + "";
        if (si) {
            return String.format(Locale.getDefault(), "%.1f %sbit", bytes / Math.pow(unit, exp), pre);
        } else {
            return String.format(Locale.getDefault(), "%.1f %sB", bytes / Math.pow(unit, exp), pre);
        }
    }

    /**
     * Parses only the first space-separated token as a whole number, so "924 MB" gives 924 but
     * "924.0 MB" gives 0. result must not be null, because split runs outside the try.
     */
    public static long humanReadableByteCountLong(String result) {
        long resultLong = 0;

        String humanCountbyteArray[] = result.split(" ");
        String integerByte = humanCountbyteArray[0];

        try {
            resultLong = Integer.parseInt(integerByte);
        } catch (Exception e) {
            resultLong = 0;
        }

        return resultLong;
    }

    /**
     * Same parsing as humanReadableByteCountLong but returns an int.
     */
    public static int humanReadableByteCount(String result) {
        int resultLong = 0;

        String humanCountbyteArray[] = result.split(" ");
        String integerByte = humanCountbyteArray[0];

        try {
            resultLong = Integer.parseInt(integerByte);
        } catch (Exception e) {
            resultLong = 0;
        }

        return resultLong;
    }

    /**
     * Always uses the application's PackageManager, whatever the caller's context. Calls are
     * serialized on a static lock, and NameNotFoundException goes back to the caller.
     */
    public static PackageInfo getPackageInfo(String packagename) throws PackageManager.NameNotFoundException {

        PackageManager pkgManager = TalretorVPNApplication.getInstance().getPackageManager();
        synchronized (lock) {
            return pkgManager.getPackageInfo(packagename, 0);
        }

    }

    /**
     * Null or empty names give false without a lookup; an unknown package gives false through
     * NameNotFoundException.
     */
    public static boolean isPackageInstalled(Context context, final String packagename) {
        if (TextUtils.isEmpty(packagename)) {
            return false;
        } else {
            try {
                PackageManager pm = context.getPackageManager();
                pm.getPackageInfo(packagename, PackageManager.GET_META_DATA);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }

    /**
     * Region codes shorter than two characters give 0, as does any name without a matching
     * drawable, because getIdentifier returns 0 when nothing is found.
     */
    public static int getIconForRegion(Context context, String region) {
        if (region.length() < 2)
            return 0;

        String icon = region.toLowerCase();
        // "uk" is mapped to "gb", so both use the ic_flag_gb drawable.
        if (icon.equals("uk"))
            icon = "gb";

        // Only a suffix after a leading code is cut; for example "us_east" becomes "us". An
        // underscore at index 0 leaves the name as it is.
        int underscore = icon.indexOf('_');
        if (underscore > 0)
            icon = icon.substring(0, underscore);

        icon = "@drawable/ic_flag_" + icon;
        return context.getResources().getIdentifier(icon, null, context.getPackageName());
    }

    /**
     * API 23 and later use the theme-aware overload with no theme; older versions use the
     * one-argument form.
     */
    public static int getColor(Context context, int id) {
        final int version = Build.VERSION.SDK_INT;

        if (version >= 23) {
            return context.getResources().getColor(id, null);
        } else {
            return context.getResources().getColor(id);
        }
    }

    /**
     * Removes the stored device id, its type and the user id, so whatever reads them next finds
     * them unset.
     */
    public void DEBUG_resetDeviceId(Context context) {
        SharedPreferencesUtilities.remove(context, "pref_device_id");
        SharedPreferencesUtilities.remove(context, "pref_device_id_type");
        SharedPreferencesUtilities.remove(context, "pref_user_id");
    }
    
    /**
     * This method is used to schedule Wifi permission notification 
     * after specific delay.
     * @param context
     * @param delayInMillis time delay for scheduling notification
     */
    public static void scheduleWifiPermissionNotification(Context context, long delayInMillis) {
        long triggerAtMillis = System.currentTimeMillis() + delayInMillis;
        Logger.logD(TAG, "scheduleNotification to " + new Date(triggerAtMillis));
        Intent intent = new Intent(context, WifiNotificationAlarmReceiver.class);
		intent.setAction("android.brarilia.vpn.postponed.NotificationAlarm");
		// A fixed request code and action make each call produce an equal PendingIntent, so
		// AlarmManager replaces an earlier pending alarm instead of adding another. FLAG_IMMUTABLE
		// is required on newer Android versions.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		// RTC_WAKEUP takes wall-clock time and wakes the device when the alarm fires.
		TalretorVPNApplication.getInstance().getAlarmManager().set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
    }
}
