/*
 * Keeps the VPN data quota in default SharedPreferences (bytes used, the byte limit, a grace
 * period in milliseconds, and the license type and expiry) behind one singleton whose preference
 * handle comes from the first Context passed to getInstance. Traffic for the current session is
 * held in memory by updateNewTraffic and folded into the stored total by applyNewTraffic. The
 * display getters add the stored and in-memory amounts, format them with
 * Util.humanReadableByteCount and trim the result with getOnlyMbs. runTrafficLimitTimer runs a
 * countdown thread that updates the service notification each second, then stops the VPN and may
 * tell the user.
 */
package com.talretor.securebrowser.vpn.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.brarilia.common.database.Settings;
import com.talretor.securebrowser.R;
import com.talretor.securebrowser.helpers.DateHelper;
import com.talretor.securebrowser.helpers.PlistHelper;
import com.talretor.securebrowser.helpers.logger.Logger;
import com.talretor.securebrowser.util.AppConfig;
import com.talretor.securebrowser.vpn.TalretorVPNApplication;
import com.talretor.securebrowser.vpn.eventbus.ActionNotificationEvent;
import com.talretor.securebrowser.vpn.service.BrariliaOpenVpnService;
import com.talretor.securebrowser.vpn.ui.main.VpnActivity;

import java.util.Calendar;

import de.blinkt.openvpn.core.VpnStatus;
import de.greenrobot.event.EventBus;

public class TrafficController {

    public static final String TAG = TrafficController.class.getSimpleName();
    /**
     * Computed in int arithmetic, which is fine because 1073741824 is below Integer.MAX_VALUE;
     * getTrafficLimit returns it while no limit is stored.
     */
    public static final long DEFAULT_TRAFFIC_LIMIT = 1024 * 1024 * 1024; // 1
    // GB

    public static final String VPN_TRAFFIC_USED = "VPN_TRAFFIC_USED";
    public static final String VPN_TRAFFIC_LIMIT = "VPN_TRAFFIC_LIMIT";

    /**
     * Extra allowance of 62914560 bytes on top of the limit; a running countdown is cut short once
     * reported traffic goes past limit plus this bound.
     */
    private static final long BOUND_TRAFFIC_LIMIT = 1024 * 1024 * 60; // 60
    // MB
    private static final long DEFAULT_TIME_SPAN_TRAFFIC_LIMIT = 1000 * 60; // 60
    // sec

    public static final String LICENSE_UNREGISTERED = "unregistered";
    public static final String LICENSE_FREE = "free";
    public static final String LICENSE_PAID = "paid";

    private static final int MORE_TRAFFIC_ID = 101;

    private static final long ONE_MD = 1024l * 1024l;

    /**
     * Static and set only on the first getInstance call, so every getter needs
     * getInstance(context) to have run once; later contexts are ignored.
     */
    private static SharedPreferences mSharedPreferences;
	private static TrafficController INSTANCE = new TrafficController();

    /**
     * Bytes for the current session, already scaled by the data gauge multiplier, and not yet
     * added to VPN_TRAFFIC_USED.
     */
    private long mNewTotalTraffic = 0;
    /**
     * Written by runTrafficLimitTimer and by the countdown thread itself, which resets it to null
     * when it finishes; volatile so each side sees the other's write.
     */
    private volatile Thread timerThread = null;
    private volatile boolean stopTimer = false;
    /** Set when the countdown ends because the traffic passed the limit plus the bound. */
    private volatile boolean limitExceeded = false;

    private TrafficController() {
    }

    /**
     * The instance is created eagerly; only the preference handle is filled in lazily here.
     */
    public static TrafficController getInstance(Context context) {
        if (mSharedPreferences == null) {
            mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return INSTANCE;
    }

    /**
     * Replaces the stored total rather than adding to it, after scaling by the multiplier; for
     * example 500 with a multiplier of 2 stores 1000.
     */
    public void saveTraffic(long traffic) {
        traffic = traffic * PlistHelper.getInstance().getDataGaugeMultiplier();
        saveTraffic(VPN_TRAFFIC_USED, traffic);
    }

    public void clearConsumedTraffic() {
        saveTraffic(VPN_TRAFFIC_USED, 0);
    }

    /**
     * Adds the session bytes to the stored total and zeroes them, so calling it twice adds nothing
     * the second time. getTraffic on the next line already sees the new value, because apply()
     * updates the in-memory preferences at once.
     */
    public void applyNewTraffic() {
        saveTraffic(VPN_TRAFFIC_USED, getTraffic() + mNewTotalTraffic);
        mNewTotalTraffic = 0;
        AppConfig.LocalDataHelper.Companion.updateConsumedData(getTraffic());
    }

    /**
     * Overwrites instead of accumulating, so the caller passes the running session total each
     * time.
     */
    public void updateNewTraffic(long traffic) {
        mNewTotalTraffic = traffic * PlistHelper.getInstance().getDataGaugeMultiplier();
    }

    public long getNewTraffic() {
        return mNewTotalTraffic;
    }

    public void saveTrafficLimit(long trafficLimit) {
        Logger.logD(TAG, "traffic limit " + trafficLimit);
        saveTraffic(VPN_TRAFFIC_LIMIT, trafficLimit);
    }

    /**
     * Cuts the number at its first dot and keeps at most the first two space-separated tokens; for
     * example "12.7 MB" becomes "12 MB". Empty input, or input starting with "0", gives "0 MB".
     */
    private String getRoundoffValue(String result) {

        if (TextUtils.isEmpty(result) || result.startsWith("0")) {
            return "0 MB";
        } else {

            String humanCountbyteArray[] = result.split(" ");
            if (humanCountbyteArray[0].contains(".")) {
                humanCountbyteArray[0] = humanCountbyteArray[0].replace(
                        humanCountbyteArray[0].substring(humanCountbyteArray[0].indexOf("."),
                                humanCountbyteArray[0].length()), "");
            }
            if (humanCountbyteArray.length > 1) {
                result = humanCountbyteArray[0] + " " + humanCountbyteArray[1];
            } else {
                result = humanCountbyteArray[0];
            }

            return result;
        }

    }

    /**
     * Works like getRoundoffValue, except that any gigabyte value becomes "1024 MB" whatever its
     * size. For example "924.0 MB" gives "924 MB", while "3.5 GB" gives "1024 MB".
     */
    public String getOnlyMbs(String result) {
        if (TextUtils.isEmpty(result) || result.startsWith("0")) {
            return "0 MB";
        } else {

            String humanCountbyteArray[] = result.split(" ");
            if (humanCountbyteArray[0].contains(".")) {
                humanCountbyteArray[0] = humanCountbyteArray[0].replace(
                        humanCountbyteArray[0].substring(humanCountbyteArray[0].indexOf("."),
                                humanCountbyteArray[0].length()), "");
            }
            if (humanCountbyteArray.length > 1) {
                if (humanCountbyteArray[1].equalsIgnoreCase("gb")) {
                    result = "1024 MB";
                } else {
                    result = humanCountbyteArray[0] + " " + humanCountbyteArray[1];
                }
            } else {
                result = humanCountbyteArray[0];
            }

            return result;
        }

    }

    /**
     * Example: with the default 1 GB limit, 104857600 bytes stored and no session bytes, 968884224
     * bytes remain. That formats as "924.0 MB" and comes back as "924 MB". Zero or a negative
     * balance gives the padded "0 MB    ".
     */
    public String getRemainingTraffic() {
        long availableTraffic = getTrafficLimit() - (getTraffic() + getNewTraffic());
        if (availableTraffic > 0) {
            String trafficUnit = Util.humanReadableByteCount(availableTraffic, false);
            return getOnlyMbs(trafficUnit);
        }
        return "0 MB    ";
    }

    public String getConsumedTraffic() {
        long consumedTraffic = (getTraffic() + getNewTraffic());
        if (consumedTraffic > 0) {
            String trafficUnit = Util.humanReadableByteCount(consumedTraffic, false);

            return getOnlyMbs(trafficUnit);
        }
        return "0 MB    ";
    }

    public String getTotalTraffic() {
        long totalTraffic = getTrafficLimit();
        if (totalTraffic > 0) {
            String trafficUnit = Util.humanReadableByteCount(totalTraffic, false);
            return getOnlyMbs(trafficUnit);
        }
        return "0 MB    ";
    }

    public long getTraffic() {
        return mSharedPreferences.getLong(VPN_TRAFFIC_USED, 0);
    }

    /**
     * Milliseconds, used both as the countdown length and as the grace added to the license expiry
     * in isLicenseDateValid; it falls back to 60000 ms.
     */
    public long getTrafficLimitTimeSpan() {
        return mSharedPreferences.getLong("grace_period", DEFAULT_TIME_SPAN_TRAFFIC_LIMIT);
    }

    public void saveTrafficLimitTimeSpan(long trafficLimitTimeSpan) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putLong("grace_period", trafficLimitTimeSpan);
        editor.apply();
    }

    /**
     * Uses commit(), so the type is on disk before this returns, unlike the other setters here,
     * which use apply().
     */
    public void saveLicenseType(String licenseType) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("type", licenseType);
        editor.commit();
    }

    public String getLicenseType() {
        return mSharedPreferences.getString("type", null);
    }

    /**
     * True for any stored type except null and "unregistered"; "free" counts as registered.
     */
    public boolean isRegistered() {
        String licenseValue = mSharedPreferences.getString("type", null);
        if (licenseValue != null && !LICENSE_UNREGISTERED.equals(licenseValue)) {
            return true;
        } else {
            return false;
        }

    }

    public boolean isPaid() {
        String licenseValue = mSharedPreferences.getString("type", null);
        if (licenseValue != null && LICENSE_PAID.equals(licenseValue)) {
            return true;
        } else {
            return false;
        }

    }

    public void saveExpirationDate(String expirationDate) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("expiration_date", expirationDate);
        editor.apply();
    }

    public String getLicenseExpiry() {
        return mSharedPreferences.getString("expiration_date", "");
    }

    public long getTrafficLimit() {
        return mSharedPreferences.getLong(VPN_TRAFFIC_LIMIT, DEFAULT_TRAFFIC_LIMIT);
    }

    /**
     * The remove and put on "type" are in the same editor, so after the commit the type reads
     * "unregistered" and isRegistered is false. The limit and grace period fall back to their
     * defaults; the used-traffic count is kept.
     */
    public void clearHistory() {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.remove(VPN_TRAFFIC_LIMIT);
        editor.remove("expiration_date");
        editor.remove("type");
        editor.putString("type", LICENSE_UNREGISTERED);

        editor.remove("grace_period");
        editor.remove("prefs_authorization_token");
        editor.remove("prefs_referesh_token");

        editor.commit();
        Settings.deleteTable();
    }

    public void stopTimer() {
        stopTimer = true;
    }

    /**
     * Synchronized so two callers cannot both see a null timerThread and start two countdowns. If
     * a countdown is already running, the call only checks newTraffic, as given and unscaled,
     * against limit plus bound.
     */
    public synchronized void runTrafficLimitTimer(final BrariliaOpenVpnService mOpenVPNService, final Context context, long newTraffic) {

        if (timerThread == null) {

            // Both flags are reset before the thread starts, so a stop or overflow left from an
            // earlier countdown cannot end this one.
            stopTimer = false;
            limitExceeded = false;

            timerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Both values come from the clock, so timeLeft starts at about the grace span,
                    // for example 60000 ms, and the first notification shows 60.
                    long time = System.currentTimeMillis() + getTrafficLimitTimeSpan();
                    long timeLeft = time - System.currentTimeMillis();

                    // Locks the Runnable itself, only so that wait() may be called; stopTimer is
                    // noticed when wait(1000) returns, at the latest about a second later.
                    synchronized (this) {
                        while (timeLeft >= 0 && !stopTimer) {

                            mOpenVPNService.showNotification(
                                    context.getString(R.string.traffic_limit_notification_disconnect) + (timeLeft / 1000), null, false,
                                    0, VpnStatus.ConnectionStatus.LEVEL_CONNECTED);

                            try {
                                // An interrupt is only logged; the loop goes on, and timeLeft is
                                // recomputed from the clock anyway.
                                wait(1000);
                            } catch (InterruptedException e) {
                                Logger.logE(TAG, "Time countdown error" + e);
                            }
                            timeLeft = time - System.currentTimeMillis();

                        }

                    }

                    // Reached both on timeout and on stop; stopVpnConnection calls stopTimer
                    // again, which has no effect by then.
                    VpnUtil.stopVpnConnection(context, mOpenVPNService);

                    // Cleared before the message is shown, so a new countdown can start
                    // afterwards. A manual disconnect (stopTimer from VpnUtil) shows no
                    // traffic-limit message.
                    timerThread = null;

                    // timeLeft is negative only when the clock ran out; limitExceeded covers the
                    // traffic-bound case, where the loop ended early with time still left.
                    if (timeLeft < 0 || limitExceeded)
                        showDisconnectMessage(context);

                }
            });

            timerThread.start();

        } else if (newTraffic > (getTrafficLimit() + getTrafficLimitBound())) {
            // A timer is already running and the traffic bound is exceeded,
            // so end the countdown now.
            limitExceeded = true;
            // The countdown thread notices this at its next wake-up, stops the VPN and shows the
            // message because limitExceeded is set.
            stopTimer();
        }

    }

    private void showDisconnectMessage(Context context) {

        // A running VpnActivity receives an EventBus event; otherwise the activity is opened with
        // a disconnect action.
        if (VpnActivity.I_AM_ALIVE) {
            EventBus.getDefault().post(new ActionNotificationEvent(R.string.traffic_limit_bound_message));
        } else {

            Intent intent = new Intent(context, VpnActivity.class);
            intent.setAction("com.brarilia.vpn.ui.main.ACTION_DISCONNECTED");
            // Needed because the context may not be an Activity, and Android requires
            // FLAG_ACTIVITY_NEW_TASK to start an activity from such a context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

        }
    }

    private void saveTraffic(String key, long usedTraffic) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putLong(key, usedTraffic);
        editor.apply();
    }

    /**
     * The expiry is parsed with an ISO-like UTC pattern even when the result is not used. The
     * Talretor license path returns true without looking at the date.
     */
    public boolean isLicenseDateValid() {
        boolean validDate = true;
        long currentTime = System.currentTimeMillis();
        String dateformat = "yyyy-MM-dd'T'HH:mm:ss'Z'";
        Calendar cal = DateHelper.getInstnace().getServerDateCalender(
                TrafficController.getInstance(TalretorVPNApplication.getInstance()).getLicenseExpiry(), dateformat);
        long expirationDate = cal.getTimeInMillis();
        if (AppConfig.Companion.getUseTalretorLicenseApii()) {
            validDate = true;//the date is always treated as valid with the Talretor license API
        } else {
            // The grace period is also added here; for example, an expiry of 12:00:00 with the
            // 60000 ms default stays valid until 12:01:00. The moment and the current time then go
            // to DateHelper.isFutureDate.
            expirationDate = expirationDate
                    + TrafficController.getInstance(TalretorVPNApplication.getInstance()).getTrafficLimitTimeSpan();
            validDate = DateHelper.getInstnace().isFutureDate(expirationDate, currentTime);
        }

        return validDate;
    }

    public long getTrafficLimitBound() {

        return BOUND_TRAFFIC_LIMIT;
    }

}
