package com.brarilia.common.deviceadmin;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brarilia.common.R;
import com.brarilia.common.database.Settings;

/**
 * Device Admin handling: update, save state, etc.
 */
public class DeviceAdminManager {

    public static final String ACTION_DEVICE_ADMIN_CHANGED = "com.brarilia.common.deviceadmin.STATUS_CHANGED";
    public static final String EXTRA_DEVICE_ADMIN_STATE = "extra_device_admin_state";
    private static final String TAG = DeviceAdminManager.class.getSimpleName();
    public static final String DEFAULT_DEVICE_ADMIN_VERSION = "0";
    public static final String NEW_DEVICE_ADMIN_VERSION = "1";

    /**
     * Disable Administrator related to the current context
     *
     * @return true if success, false otherwise
     */
    public static boolean disableDeviceAdministrator(Context context) {
        DevicePolicyManager brariliaDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        String exception = "Exception";
        try {
            // Any failure, including an admin that was never active, is logged and reported as
            // false instead of being thrown to the caller.
            brariliaDPM.removeActiveAdmin(new ComponentName(context, DeviceAdminCustomReceiver.class));
        } catch (Exception e) {
            Log.e(TAG, exception, e);
            return false;
        }

        return true;
    }

    /**
     * Send intent to notify device admin status changed
     *
     * @param isActive true if device admin is active, false otherwise
     */
    public static void notifyDeviceAdminStatusChanged(Context context, boolean isActive) {
        Intent intent = new Intent(ACTION_DEVICE_ADMIN_CHANGED);
        intent.putExtra(EXTRA_DEVICE_ADMIN_STATE, isActive);
        // The broadcast is local, so only receivers registered in this process through
        // LocalBroadcastManager see the change.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    // --- Version

    /**
     * Get the current device admin version
     *
     * @return 0 for initial version, other for new version
     */
    private static String getCurrentDeviceAdminVersion() {
        return Settings.readDeviceAdminVersion();
    }

    /**
     * Store the device admin version in the settings
     *
     * @param version "0" for first version, "1" for second and next new versions
     */
    private static void setCurrentDeviceAdminVersion(String version) {
        Settings.writeDeviceAdminVersion(version);
    }

    /**
     * Device admin policy change handled, save the new version in the settings.
     */
    public static void setDeviceAdminPolicyChangeHandled() {
        setCurrentDeviceAdminVersion(NEW_DEVICE_ADMIN_VERSION);
    }

    /**
     * Check the device admin version stored in the settings
     *
     * @return true if the device admin version is new version, false otherwise
     */
    public static boolean isDeviceAdminPolicyChangeHandled() {
        // Only the exact value "1" counts as handled; a stored "0", any other string or null all
        // return false.
        return NEW_DEVICE_ADMIN_VERSION.equals(getCurrentDeviceAdminVersion());
    }

    /**
     * Get the intent for adding device administrator
     */
    public static Intent getBrariliaSystemDeviceAdminIntent(Context context) {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                new ComponentName(context, DeviceAdminCustomReceiver.class));
        // The explanation string is shown to the user on the system screen that asks to activate
        // the administrator.
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, context.getString(R.string.DeviceAdminExplanation));
        return intent;
    }

}
