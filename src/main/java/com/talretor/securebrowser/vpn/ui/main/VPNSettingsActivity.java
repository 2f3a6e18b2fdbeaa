/*
 * Settings screen with two switch rows: one stores whether tracking is allowed, the other turns
 * the smart monitor setting on only once location permission is held. Clicking a row toggles its
 * switch, and each switch carries its row's view id as tag so onCheckedChanged can tell them
 * apart. Enabling smart monitor without permission resets the switch and shows either a rationale
 * dialog that requests the permission or, when requests are blocked, a dialog leading to the app's
 * system settings; a granted request sets the switch on, which stores the setting through the same
 * listener path.
 */
package com.talretor.securebrowser.vpn.ui.main;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.brarilia.common.activities.ParallaxDashboardActivity;
import com.brarilia.common.dialogs.BrariliaDialog;
import com.brarilia.common.utils.SharedPreferencesUtilities;
import com.talretor.securebrowser.R;
import com.talretor.securebrowser.helpers.logger.Logger;
import com.talretor.securebrowser.vpn.TalretorVPNApplication;
import com.talretor.securebrowser.vpn.util.TalretorVpnPrefs;
import com.talretor.securebrowser.vpn.util.PermissionUtil;

public class VPNSettingsActivity extends ParallaxDashboardActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Preference key for the tracking switch; when nothing is stored the switch starts on.
     */
    public static final String PREFERENCES_ALLOW_TRACKING =
            "com.brarilia.vpn.ui.main.VPNSettingsActivity.PREFERENCES_ALLOW_TRACKING";
    public static final String TAG = VPNSettingsActivity.class.getSimpleName();
    /**
     * Request code passed with the location permission request and checked in
     * onRequestPermissionsResult.
     */
    private static final int REQ_CODE_LOCATION = 132;
    /**
     * Boolean intent extra; when true, the screen starts the smart monitor enable flow on open.
     */
    public static final String NOTIFICATION_PERMISSION = "WIFI_PERNISSION_NOTIFICATION_ONCLICK";


    /**
     * Passing this as a text resource hides that text view; the tracking row uses it for its
     * title.
     */
    private static final int NO_RES = -1;
    private SwitchCompat smartMonitorSwitch;
    private SwitchCompat mSwitchMixPanelStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initializeUI();
        boolean isFromNotificationPermission = getIntent().getBooleanExtra(NOTIFICATION_PERMISSION, false);
        Logger.logD(TAG, "onCreate isFromNotificationPermission " + isFromNotificationPermission);
        if (isFromNotificationPermission) {
            Logger.logD(TAG, "opened from notification");
            // Runs after initializeUI because it needs smartMonitorSwitch; without permission it
            // shows one of the permission dialogs.
            onSmartMonitorChecked(true);
        }


    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.settings_enable_mixpanel:
                mSwitchMixPanelStatus.toggle();
                break;
            case R.id.settings_smart_monitor:
                smartMonitorSwitch.toggle();
                break;

        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The tag is the row's view id, set as an Integer in setupSettingsItem.
        switch ((Integer) buttonView.getTag()) {
            case R.id.settings_enable_mixpanel:
                SharedPreferencesUtilities.putBoolean(this, PREFERENCES_ALLOW_TRACKING, isChecked);
                break;
            case R.id.settings_smart_monitor:
                onSmartMonitorChecked(isChecked);
                break;
        }
    }

    private void onSmartMonitorChecked(boolean isChecked) {
        if (isChecked && !PermissionUtil.hasLocationPermission(this)) {
            //we set this to false to prevent unwanted state if user rejects
            smartMonitorSwitch.setChecked(false);
            if (PermissionUtil.isLocationRequestBlocked(this)) { //hard reject
                showGrantLocationManuallyDialog();
            } else {
                showSmartMonitorRationaleDialog();
            }
        } else {
            // Setting the state the switch already has fires no listener, so the setting is stored
            // here directly.
            smartMonitorSwitch.setChecked(isChecked);
            enableSmartMonitorSetting(isChecked);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQ_CODE_LOCATION) {
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {

                }
            }
            // Only the first result is checked; turning the switch on runs
            // onSmartMonitorChecked(true) again, now with permission, which stores the setting.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                smartMonitorSwitch.setChecked(true);
            }
        }
    }

    private void initializeUI() {
        setParallaxContentLayout(R.layout.vpn_settings_activity_content);
        setParallaxHeaderLayout(R.layout.vpn_settings_activity_header);
        setParallaxBackgroundLayout(R.layout.features_settings_activity_background);
        setContentView(R.layout.parallax_scrollview_dashboard);

        // The tracking row shows only its description, since its title is NO_RES.
        mSwitchMixPanelStatus = setupSettingsItem((ViewGroup) findViewById(R.id.settings_enable_mixpanel), NO_RES,
                R.string.txt_mixpanel_settings,
                SharedPreferencesUtilities.getBoolean(this, VPNSettingsActivity.PREFERENCES_ALLOW_TRACKING, true));
        smartMonitorSwitch = setupSettingsItem((ViewGroup) findViewById(R.id.settings_smart_monitor),
                R.string.smart_monitor, R.string.smart_monitor_desc,
                TalretorVpnPrefs.isSmartMonitorEnabled(this));


    }

    /**
     * Wires a row: the row click toggles the switch through onClick, both texts are set or hidden,
     * and the switch gets its starting state before this activity becomes its listener, so that
     * first setChecked does not save anything.
     */
    private SwitchCompat setupSettingsItem(ViewGroup item,
                                           int titleRes, int descRes, boolean isSwitchOn) {
        item.setOnClickListener(this);
        setText(item, R.id.settings_item_text, titleRes);
        setText(item, R.id.settings_item_desc, descRes);
        SwitchCompat sw = (SwitchCompat) item.findViewById(R.id.settings_item_toggle);
        sw.setChecked(isSwitchOn);
        sw.setTag(item.getId());
        sw.setOnCheckedChangeListener(this);
        return sw;
    }

    private void setText(ViewGroup container, int viewId, int textResId) {
        TextView tv = (TextView) container.findViewById(viewId);

        if (textResId == NO_RES) {
            tv.setVisibility(View.GONE);
        } else {
            tv.setText(textResId);
        }
    }

    /**
     * Writes the preference only when the value actually changes.
     */
    private void enableSmartMonitorSetting(boolean isChecked) {
        if (TalretorVpnPrefs.isSmartMonitorEnabled(this) != isChecked) {
            TalretorVpnPrefs.saveSmartMonitorSetting(this, isChecked);


        }
    }

    private void showSmartMonitorRationaleDialog() {
        int descRes = R.string.smart_monitor_rationale_desc;

        // Only the positive button requests the permission; the result arrives in
        // onRequestPermissionsResult.
        PermissionUtil.showRationaleDialog(this, descRes, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.btn_positive) {
                    //this remains interactive since it opens permission dialog
                    PermissionUtil.requestLocationPermission(VPNSettingsActivity.this, REQ_CODE_LOCATION);

                }
            }
        });
    }

    private void showGrantLocationManuallyDialog() {
        // The dialog cannot be dismissed by cancel gestures; it either opens this app's detail
        // page in system settings or closes on the cancel button.
        new BrariliaDialog.Builder(this).setTitle(R.string.permission_required)
                .setDesc(R.string.grant_location_permission_desc)
                .setPositiveButton(R.string.goto_settings, R.drawable.settings_icon, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", getPackageName(), null)));

                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setCancelable(false)
                .show(getSupportFragmentManager());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks the app as in the foreground each time this screen resumes.
        TalretorVPNApplication.getInstance().setIsMyAppInBackGround(this, false);
    }

    @Override
    protected void onStop() {
        // Marks the app as in the background before the activity stops.
        TalretorVPNApplication.getInstance().setIsMyAppInBackGround(this, true);
        super.onStop();
    }
}
