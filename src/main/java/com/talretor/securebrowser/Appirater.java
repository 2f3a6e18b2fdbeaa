/*
 * appLaunched is the entry point. It returns at once once the don't-show flag is set; otherwise it
 * saves the launch and tests the thresholds from ModelManager's RateUsModel. With no model nothing
 * is shown, but the launch is still counted. The dialog's buttons write through the editor handed
 * over from appLaunched, or a fresh one. Both "Rate" and "No, thanks" set the same flag.
 */
package com.talretor.securebrowser;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.talretor.securebrowser.model.ModelManager;
import com.talretor.securebrowser.model.RateUsModel;

/**
 * Asks the user to rate the app in the store. Launches are counted in the preferences file
 * "<package>.appirater"; the dialog comes once the app was launched uses_until_prompt times and
 * days_until_prompt days have passed since the first launch (settings of the config plist's
 * rate_us). "Remind me later" waits time_before_reminding days; "Rate" and "No, thanks" end the
 * prompting for good.
 */
public final class Appirater {

    private static final String PREF_LAUNCH_COUNT = "launch_count";
    /**
     * Zero means no first launch has been recorded yet.
     */
    private static final String PREF_DATE_FIRST_LAUNCHED = "date_firstlaunch";
    private static final String PREF_DATE_REMINDER_PRESSED = "date_reminder_pressed";
    private static final String PREF_DONT_SHOW = "dontshowagain";
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private Appirater() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(context.getPackageName() + ".appirater", Context.MODE_PRIVATE);
    }

    /** Counts a launch and shows the rate dialog when it is due. */
    public static void appLaunched(Context context) {
        SharedPreferences prefs = prefs(context);
        if (prefs.getBoolean(PREF_DONT_SHOW, false)) {
            return;
        }
        long now = System.currentTimeMillis();
        // The count is saved before the test, so the launch that reaches the threshold shows the
        // dialog. With uses_until_prompt 3, launches 1 and 2 show nothing and launch 3 can show
        // it.
        long launchCount = prefs.getLong(PREF_LAUNCH_COUNT, 0) + 1;
        long firstLaunch = prefs.getLong(PREF_DATE_FIRST_LAUNCHED, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(PREF_LAUNCH_COUNT, launchCount);
        // The first-launch time is stamped once and never moved.
        if (firstLaunch == 0) {
            firstLaunch = now;
            editor.putLong(PREF_DATE_FIRST_LAUNCHED, now);
        }
        editor.apply();

        RateUsModel model = ModelManager.getInstance().getRateUsModel();
        if (model == null) {
            return;
        }
        long reminderPressed = prefs.getLong(PREF_DATE_REMINDER_PRESSED, 0);
        // Example: with days_until_prompt 2, the dialog is due only 48 hours after the first
        // launch. After "later", the count is not reset, so only time_before_reminding days since
        // the press still gate it.
        boolean due = launchCount >= model.getUses_until_prompt()
                && now >= firstLaunch + model.getDays_until_prompt() * DAY_MILLIS
                && (reminderPressed == 0 || now >= reminderPressed + model.getTime_before_reminding() * DAY_MILLIS);
        if (due) {
            showRateDialog(context, editor);
        }
    }

    /** Shows the rate dialog; needs an activity context. */
    public static void showRateDialog(final Context context, SharedPreferences.Editor editor) {
        // Returns without writing anything, so a later launch tests again.
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            return;
        }
        final SharedPreferences.Editor prefsEditor = editor != null ? editor : prefs(context).edit();
        RateUsModel model = ModelManager.getInstance().getRateUsModel();
        String appName = context.getString(R.string.app_name);
        // The configured message wins; otherwise the app name is filled into the built-in text.
        String message = model != null && !TextUtils.isEmpty(model.getMessage())
                ? model.getMessage() : context.getString(R.string.appirater_message, appName);
        // The config can point the rating at another package's store page; without one, this app's
        // own package is used.
        final String storePackage = model != null && !TextUtils.isEmpty(model.getAndroid_package())
                ? model.getAndroid_package() : context.getPackageName();

        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.appirater_title, appName))
                .setMessage(message)
                .setPositiveButton(R.string.appirater_rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openStorePage(context, storePackage);
                        prefsEditor.putBoolean(PREF_DONT_SHOW, true).apply();
                    }
                })
                .setNeutralButton(R.string.appirater_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the press time is stored; the flag stays unset, so counting and
                        // prompting go on.
                        prefsEditor.putLong(PREF_DATE_REMINDER_PRESSED, System.currentTimeMillis()).apply();
                    }
                })
                .setNegativeButton(R.string.appirater_no_thanks, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefsEditor.putBoolean(PREF_DONT_SHOW, true).apply();
                    }
                })
                .show();
    }

    private static void openStorePage(Context context, String packageName) {
        try {
            // The market scheme needs a store app. With none, the web store page is opened
            // instead.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
