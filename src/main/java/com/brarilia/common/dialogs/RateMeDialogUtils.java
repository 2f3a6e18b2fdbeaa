/*
 * Decides when to ask the user to rate the app, shows that request and opens the app's store
 * listing. Its state lives in shared preferences: a rated flag set once the listing is opened, an
 * interaction counter that each of the four feature setters raises, and the elapsedRealtime time
 * of the last request. shouldDisplayRateMeDialog reads all three. Showing the dialog rewrites the
 * time, so callers check before they show.
 */
package com.brarilia.common.dialogs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.view.View;

import androidx.annotation.StringRes;
import androidx.fragment.app.FragmentActivity;

import com.brarilia.common.CommonLibrary;
import com.brarilia.common.R;
import com.brarilia.common.utils.PackageUtilities;
import com.brarilia.common.utils.SharedPreferencesUtilities;

public class RateMeDialogUtils {
    /**
     * Set by gotoRatingPage; once true, shouldDisplayRateMeDialog returns false at its first
     * check.
     */
    private static final String APP_RATED_PREF = "app_rated";

    private static final String EVENT_PROP = "action";
    private static final String EVENT_NAME = "RateMeDialog_Click";

    /**
     * Converted with DAY_IN_MILLIS: 10 × 86,400,000 = 864,000,000 ms between requests outside
     * debug runs.
     */
    private static final int DAYS_BETWEEN_RATE_REQUESTS = 10;
    /**
     * Outside debug runs the stored counter must reach this value before a request is allowed.
     */
    private static final int MIN_USER_INTERACTIONS_BEFORE_RATE_DIALOG_IS_SHOWN = 3;
    /**
     * These keys are public, so other code can read or overwrite the same preference entries
     * directly.
     */
    public static final String USER_INTERACTIONS_PREF = "userInteractions";
    public static final String LAST_DIALOG_DISPLAY_TIME_PREF = "last_dialog_display_time_pref";
    public static final String SCAN_SCHEDULER_ACTIVATED_PREF = "scanSchedulerActivated";
    public static final String DEVICE_LOCATED_OR_YELL_TRIGGERED_PREF = "located_or_yell_triggered";
    public static final String DEVICE_UNLOCKED_PREF = "device_unlocked";
    public static final String EMAIL_SENT_TO_BREACHED_CONTACT_PREF = "sent_email_to_breached_contact";

    /**
     * With a non-zero desc the full overload uses the string resource and ignores descText.
     */
    public static void showRateMeDialog(final FragmentActivity activity, @StringRes int title, @StringRes int desc) {
        showRateMeDialog(activity, title, desc, null, null, null);
    }

    /**
     * A desc of 0 makes the full overload show descText instead of a resource.
     */
    public static void showRateMeDialog(final FragmentActivity activity, @StringRes int title, String descText) {
        showRateMeDialog(activity, title, 0, descText, null, null);
    }

    public static void showRateMeDialog(final FragmentActivity activity, @StringRes int title, @StringRes int desc, String descText, final String screen, final String from) {
        BrariliaDialog.Builder ratingDialog = new BrariliaDialog.Builder(activity)
                .setTitle(title)
                .setNegativeButton(R.string.not_now, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (screen != null) {
                        }
                    }
                })
                .setPositiveButton(R.string.rateMeDialog_possitiveBtn, R.drawable.settings_icon, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (screen != null) {

                        }
                        // The button's own context starts the store activity and stores the rated
                        // flag.
                        gotoRatingPage(v.getContext());
                    }

                }).addImage(R.drawable.stars)
                .setCancelable(false);
        // Resource id 0 is never a valid id, so it serves as the marker for using the plain-text
        // descText.
        if (desc == 0) {
            ratingDialog.setDesc(descText);
        } else {
            ratingDialog.setDesc(desc);
        }

        ratingDialog.show(activity.getSupportFragmentManager());
        // elapsedRealtime resets on reboot; shouldDisplayRateMeDialog starts a new window when the
        // stored time exceeds the current clock.
        SharedPreferencesUtilities.putLong(activity, LAST_DIALOG_DISPLAY_TIME_PREF, SystemClock.elapsedRealtime());
    }

    /**
     * The rate dialog has to be displayed only once per time window
     */
    public static synchronized boolean shouldDisplayRateMeDialog(Context context) {
        // Checks run in order: rated flag, interaction count, then time window; the first that
        // fails returns false.
        boolean appRated = SharedPreferencesUtilities.getBoolean(context, APP_RATED_PREF, false);
        if (appRated) {
            return false;
        }
        //do not wait for the user interactions if it's a debug run
        if (!CommonLibrary.DEBUG && getNoOfUserInteractions(context) < MIN_USER_INTERACTIONS_BEFORE_RATE_DIALOG_IS_SHOWN) {
            return false;
        }

        long lastDisplayTime = SharedPreferencesUtilities.getLong(context, LAST_DIALOG_DISPLAY_TIME_PREF, 0);
        // Example: stored 1,000,000 ms and now 865,000,000 ms differ by 864,000,000, exactly ten
        // days, so the next check returns true.
        long displayTimeThreshold = CommonLibrary.DEBUG ? 5000 : (DAYS_BETWEEN_RATE_REQUESTS * DateUtils.DAY_IN_MILLIS);
        // A stored 0 is the preference default, meaning no request has been recorded, so the first
        // eligible check returns true at once.
        if (lastDisplayTime == 0 || (SystemClock.elapsedRealtime() - lastDisplayTime >= displayTimeThreshold)) {
            return true;
        }
        // Reached only when the window has not elapsed; a negative difference, with now below the
        // stored time, also fails the test above and lands here.
        if (SystemClock.elapsedRealtime() < lastDisplayTime) {
            // Clock restarted after a reboot; begin a new time window from now.
            saveDisplayTime(context);
        }

        return false;
    }

    public static boolean isAppRated(Context context) {
        return SharedPreferencesUtilities.getBoolean(context, APP_RATED_PREF, false);
    }

    public static void increaseNoOfUserInteractions(Context context) {
        int userInteractions = getNoOfUserInteractions(context);
        // Starting from the default 0, the third call stores 3, the minimum
        // shouldDisplayRateMeDialog requires outside debug runs.
        SharedPreferencesUtilities.putInt(context, USER_INTERACTIONS_PREF, ++userInteractions);
    }

    private static int getNoOfUserInteractions(Context context) {
        return SharedPreferencesUtilities.getInt(context, USER_INTERACTIONS_PREF, 0);
    }

    /**
     * Each of the four setters also counts one interaction whatever the boolean, so storing false
     * still raises the counter.
     */
    public static void setScanSchedulerActivated(Context context, boolean scanSchedulerActivated) {
        SharedPreferencesUtilities.putBoolean(context, SCAN_SCHEDULER_ACTIVATED_PREF, scanSchedulerActivated);
        RateMeDialogUtils.increaseNoOfUserInteractions(context);
    }

    public static void setEmailSentToBreachedContact(Context context, boolean emailSentToBreachedContact) {
        SharedPreferencesUtilities.putBoolean(context, EMAIL_SENT_TO_BREACHED_CONTACT_PREF, emailSentToBreachedContact);
        RateMeDialogUtils.increaseNoOfUserInteractions(context);
    }

    public static void setLocatedOrYellTriggered(Context context, boolean locatedOrYellTriggered) {
        SharedPreferencesUtilities.putBoolean(context, DEVICE_LOCATED_OR_YELL_TRIGGERED_PREF, locatedOrYellTriggered);
        RateMeDialogUtils.increaseNoOfUserInteractions(context);
    }

    public static void setDeviceUnlocked(Context context, boolean deviceUnlocked) {
        SharedPreferencesUtilities.putBoolean(context, DEVICE_UNLOCKED_PREF, deviceUnlocked);
        RateMeDialogUtils.increaseNoOfUserInteractions(context);
    }

    /**
     * Each getter returns false for a flag that was never stored.
     */
    public static boolean wasScanSchedulerActivated(Context context) {
        return SharedPreferencesUtilities.getBoolean(context, SCAN_SCHEDULER_ACTIVATED_PREF, false);
    }

    public static boolean wasEmailSentToBreachedContact(Context context) {
        return SharedPreferencesUtilities.getBoolean(context, EMAIL_SENT_TO_BREACHED_CONTACT_PREF, false);
    }

    public static boolean wasLocatedOrYellTriggered(Context context) {
        return SharedPreferencesUtilities.getBoolean(context, DEVICE_LOCATED_OR_YELL_TRIGGERED_PREF, false);
    }

    public static boolean wasDeviceUnlocked(Context context) {
        return SharedPreferencesUtilities.getBoolean(context, DEVICE_UNLOCKED_PREF, false);
    }

    static void gotoRatingPage(Context context) {
        // Joins the store page prefix from PackageUtilities with this app's package name to form
        // the listing URI.
        Uri uri = Uri.parse(PackageUtilities.getStorePage(context) + context.getPackageName());

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(intent);
        // Written only after startActivity returns, whether or not the user goes on to rate, and
        // from then on shouldDisplayRateMeDialog returns false.
        SharedPreferencesUtilities.putBoolean(context, APP_RATED_PREF, true);
    }

    /**
     * Also called by CommonDialogs.showRateMe and by the reboot branch of
     * shouldDisplayRateMeDialog.
     */
    static void saveDisplayTime(Context context) {
        SharedPreferencesUtilities.putLong(context, LAST_DIALOG_DISPLAY_TIME_PREF, SystemClock.elapsedRealtime());
    }

}
