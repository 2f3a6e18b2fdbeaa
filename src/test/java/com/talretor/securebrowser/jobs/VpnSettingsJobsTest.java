/*
 * Drives the VPN settings activity and the debug-log mailer under Robolectric, and checks the
 * results through stored preferences, the shadowed permission requests, dialogs, started intents
 * and toasts. Each settings test builds the activity with setup(), clicks views by id, then
 * answers the dialog or permission request that the click produced. AppHost.settle(100) runs after
 * each Smart Monitor click and before the latest dialog is read. Permission results are delivered
 * by calling onRequestPermissionsResult directly with the request code and permission names taken
 * from the shadow's last request, so the activity receives the same request it issued.
 */
package com.talretor.securebrowser.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.CompoundButton;

import com.brarilia.common.utils.SharedPreferencesUtilities;
import com.talretor.securebrowser.AppHost;
import com.talretor.securebrowser.R;
import com.talretor.securebrowser.helpers.logger.Logger;
import com.talretor.securebrowser.vpn.ui.main.VPNSettingsActivity;
import com.talretor.securebrowser.vpn.util.TalretorVpnPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** The VPN settings screen and the debug log e-mail. */
@RunWith(RobolectricTestRunner.class)
public class VpnSettingsJobsTest {

    /** Tracking is stored as switched; Smart Monitor stays off until location is granted, then it is stored. */
    @Test
    public void settingsStoreTrackingAndSmartMonitorAfterPermission() throws Exception {
        VPNSettingsActivity settings = Robolectric.buildActivity(VPNSettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_enable_mixpanel).performClick();
        // The default passed to getBoolean is true, so a false result can only come from a value
        // the click stored.
        assertFalse(SharedPreferencesUtilities.getBoolean(settings, VPNSettingsActivity.PREFERENCES_ALLOW_TRACKING, true));

        // The toggle is a child of the settings_smart_monitor row. Clicks go to the row, while the
        // checked state is read from the toggle inside it.
        CompoundButton monitor = settings.findViewById(R.id.settings_smart_monitor).findViewById(R.id.settings_item_toggle);
        settings.findViewById(R.id.settings_smart_monitor).performClick();
        // The click's pending work is settled before getLatestDialog is called, because the next
        // steps rely on the dialog that this click opened.
        AppHost.settle(100);
        // Before the user agrees in the dialog, both the shown toggle and the stored preference
        // must still be off.
        assertFalse(monitor.isChecked());
        assertFalse(TalretorVpnPrefs.isSmartMonitorEnabled(settings));
        // The positive button of the notice dialog is what triggers the location request checked
        // below.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(settings).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);

        // The permission is granted on the shadow application before the result arrives, so the
        // granted state seen through the application agrees with the PERMISSION_GRANTED value
        // passed in the next call.
        shadowOf(settings.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        settings.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(monitor.isChecked());
        assertTrue(TalretorVpnPrefs.isSmartMonitorEnabled(settings));
    }

    /** Opened from the permission notice with location granted, Smart Monitor is stored and shown on. */
    @Test
    public void fromNoticeWithLocationGrantedShowsMonitorOn() {
        // Location is granted before the activity is built, because this path is checked right
        // after setup() with no click on the row.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent notice = new Intent(RuntimeEnvironment.getApplication(), VPNSettingsActivity.class)
                .putExtra(VPNSettingsActivity.NOTIFICATION_PERMISSION, true);
        VPNSettingsActivity settings = Robolectric.buildActivity(VPNSettingsActivity.class, notice).setup().get();
        CompoundButton monitor = settings.findViewById(R.id.settings_smart_monitor).findViewById(R.id.settings_item_toggle);
        assertTrue(monitor.isChecked());
        assertTrue(TalretorVpnPrefs.isSmartMonitorEnabled(settings));
    }

    /** Location refused for good: Smart Monitor stays off and the user is sent to the system settings. */
    @Test
    public void smartMonitorRefusedForGoodLeadsToSettings() throws Exception {
        VPNSettingsActivity settings = Robolectric.buildActivity(VPNSettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_smart_monitor).performClick();
        AppHost.settle(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(settings).getLastRequestedPermission();
        settings.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // After a denial, a second click on the row again shows a dialog. Its positive button now
        // starts the app-details settings screen rather than a permission request, as the
        // following asserts check.
        settings.findViewById(R.id.settings_smart_monitor).performClick();
        AppHost.settle(100);
        assertFalse(TalretorVpnPrefs.isSmartMonitorEnabled(settings));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        Intent details = shadowOf(settings).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The data is "package:" followed by the app's own package name, which is the URI form
        // ACTION_APPLICATION_DETAILS_SETTINGS uses to pick the app.
        assertEquals("package:" + settings.getPackageName(), details.getDataString());
    }

    /** The debug-report menu item (debug builds): the log file goes to a mail app through the app's provider; no mail app, nothing opens; no file, the user is told. */
    @Test
    public void debugLogIsMailedThroughProvider() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity menu = Robolectric.buildActivity(Activity.class).setup().get();
        // The log file lives in the app's files directory. It is written only when missing, so any
        // existing content is kept.
        File file = new File(app.getFilesDir(), "invincibull_logs.txt");
        if (!file.exists()) Files.write(file.toPath(), "State: CONNECTED\n".getBytes());
        Logger.sendEmailOfLog(menu);
        // No activity handles the send yet, so nothing is started on the first call.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Registering an activity with an ACTION_SEND filter, the DEFAULT category and the
        // text/plain type lets the shadow package manager resolve the send, so the second call
        // starts a chooser.
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("text/plain");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, send);
        Logger.sendEmailOfLog(menu);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent in EXTRA_INTENT, and the attachment URI is that inner
        // intent's EXTRA_STREAM.
        Uri log = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.talretor.securebrowser.provider", log.getAuthority());
        // read() returns -1 at end of stream, so a result of zero or more shows that the provider
        // served at least one byte of the file.
        assertTrue(app.getContentResolver().openInputStream(log).read() >= 0);

        // With the file deleted, the third call takes the missing-file branch and shows a toast
        // instead of starting an activity.
        file.delete();
        Logger.sendEmailOfLog(menu);
        assertEquals("Attachment Error", ShadowToast.getTextOfLatestToast());
    }
}
