package com.talretor.securebrowser.vpn.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.brarilia.common.dialogs.BrariliaDialog;
import com.brarilia.common.utils.SharedPreferencesUtilities;
import com.talretor.securebrowser.R;

/**
 * Runtime permissions the app asks for: phone state (before the VPN screen), storage (downloads)
 * and location (the Wi-Fi name for Smart Monitor).
 */
public class PermissionUtil {
    /** HomeActivity handles this request code before it opens the VPN screen. */
    private static final int REQ_CODE_PHONE_STATE = 3;
    private static final int REQ_CODE_FILE_WRITE = 4;
    /** Set once location was asked for, so a later refusal without a rationale means "don't ask again". */
    private static final String PREF_LOCATION_ASKED = "location_permission_asked";

    public static boolean isPhoneReadStatePermissionGranted(Activity activity) {
        return isGranted(activity, Manifest.permission.READ_PHONE_STATE);
    }

    public static void askPhoneStatePermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, REQ_CODE_PHONE_STATE);
    }

    /** The activity starts the waiting download once the permission is granted. */
    public static void askFileWritePermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_CODE_FILE_WRITE);
    }

    public static boolean hasLocationPermission(Activity activity) {
        return isGranted(activity, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * True when location was asked for before, is still refused and the system shows no rationale
     * any more: the user chose "don't ask again" and only the system settings can grant it.
     */
    public static boolean isLocationRequestBlocked(Activity activity) {
        return !hasLocationPermission(activity)
                && SharedPreferencesUtilities.getBoolean(activity, PREF_LOCATION_ASKED, false)
                && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static void requestLocationPermission(Activity activity, int requestCode) {
        SharedPreferencesUtilities.putBoolean(activity, PREF_LOCATION_ASKED, true);
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
    }

    /** Explains why a permission is needed; both buttons reach the listener (positive: btn_positive). */
    public static void showRationaleDialog(FragmentActivity activity, int descRes, View.OnClickListener listener) {
        new BrariliaDialog.Builder(activity).setTitle(R.string.permission_required)
                .setDesc(descRes)
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(R.string.cancel, listener)
                .show(activity.getSupportFragmentManager());
    }

    private static boolean isGranted(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
