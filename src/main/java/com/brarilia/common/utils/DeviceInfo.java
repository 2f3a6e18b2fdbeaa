package com.brarilia.common.utils;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.brarilia.common.deviceadmin.DeviceAdminCustomReceiver;
import com.brarilia.common.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for obtaining from the Android device information like: locale, wifi ssid, google account
 * names, ime code, etc. Be sure the context that is used to instantiate this object lives long
 * enough for desired device properties to be obtained using its getters.
 */
public class DeviceInfo {
    public static final String PLATFORM = "android";

    private static final String MANUFACTURER_SERIAL_NUMBER_FIELD_NAME = "ril.serialnumber";

    private static final String SERIAL_NUMBER_FIELD_NAME = "ro.serialno";

    private static final String INVALID_MANUFACTURER_SERIAL_NUMBER = "00000000000";

    private String mLocale;

    private String mSsid;

    public class Const {
        private static final String GOOGLE_ACCOUNT_TYPE = "com.google";
        public static final String DEVICE_INFO_UNKNOWN = "unknown";
        private static final int BATTERY_STATUS_UNKNOWN = -1;
    }

    /**
     * Creates an DeviceInfo object for the specified context.
     * 
     * @param context The Context used for obtaining device info. There are certain circumstances where
     * wrapping applications in calls to Context.registerReceiver(), Context.bindService() or
     * APIs querying user account information or telephony services can cause memory leaks.
     */
    public DeviceInfo(Context context) {
        // Both values are captured once here, so the getters report the state at construction, not
        // the current state.
        mSsid = getSsid(context);
        mLocale = context.getResources().getConfiguration().locale.toString();
    }

    /**
     * @return Return the unique device ID of the device or null if the
     *         device does not have a phone feature
     */
    public static String getIMEI(Context application) {
        if (application.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        return ((TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
    }

    public static boolean isTablet(Context context) {
        return context.getResources().getBoolean(R.bool.isTablet);
    }


    /**
     * Getting serial number from the manufacturer property, the build serial or the
     * system serial property, in this order.
     * 
     * @return serial number
     */
    public static String getSerialNumber() {
        // Manufacturer serial wins; an all-zero or unreadable value falls through to Build.SERIAL,
        // then to the system serial property.
        String serial = getSystemProp(MANUFACTURER_SERIAL_NUMBER_FIELD_NAME);
        if (!isValidManufacturerSerialNumber(serial)) {
            if (checkIfHasValidBuildSerial()) {
                serial = Build.SERIAL;
            } else {
                serial = getSystemProp(SERIAL_NUMBER_FIELD_NAME);
            }
        }
        return serial;
    }

    private static boolean isValidManufacturerSerialNumber(String manufacturerSerial) {
        // Whitespace is trimmed before comparing against the all-zero placeholder; null counts as
        // invalid.
        return manufacturerSerial != null && !INVALID_MANUFACTURER_SERIAL_NUMBER.equals(manufacturerSerial.trim());
    }

    private static boolean checkIfHasValidBuildSerial() {
        // Build.SERIAL is only trusted above API level 8 and when it is not "unknown" in any case.
        return Build.VERSION.SDK_INT > 8 && !"unknown".equalsIgnoreCase(Build.SERIAL) && Build.SERIAL != null;
    }

    /**
     * SystemProperties is not public API, so it is reached by reflection; any failure there yields
     * null rather than an exception.
     */
    @SuppressWarnings("rawtypes")
    private static String getSystemProp(String propertyName) {
        String propertyValue = null;
        try {
            Class spClass = Class.forName("android.os.SystemProperties");
            java.lang.reflect.Method getMethod = spClass.getMethod("get", new Class[] {
                    String.class, String.class
            });
            // The target method is static, so the receiver passed to invoke is ignored; "unknown"
            // is the default when the property is unset.
            propertyValue = (String) getMethod.invoke(spClass, new Object[] {
                    propertyName, "unknown"
            });
            // Treats the "unknown" default like an unset property so callers only need to check
            // for null.
            if ("unknown".equalsIgnoreCase(propertyValue)) {
                propertyValue = null;
            }
        } catch (Exception e) {
            // exception can be ignored.
        }
        return propertyValue;
    }

    /**
     * @return The hardware manufacturer name (e.g. "samsung")
     */
    public static String getDeviceManufacturer() {
        return Const.DEVICE_INFO_UNKNOWN.equals(Build.MANUFACTURER) ? null : Build.MANUFACTURER;
    }

    /**
     * @return The end-user-visible model name
     */
    public static String getDeviceModel() {
        return Const.DEVICE_INFO_UNKNOWN.equals(Build.MODEL) ? null : Build.MODEL;
    }

    /**
     * @return Phone number of the device or its alpha tag associated
     *         with the device's integrated circuit ID or empty string
     *         if permissions are not granted.
     */
    public static String getDevicePhoneNumber(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasAccessPhoneState = context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        // READ_SMS is accepted as an alternative only on API levels above Lollipop MR1.
        boolean hasAccessSmsState = Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && context.checkCallingOrSelfPermission(Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED;

        // Without either permission the result is an empty string rather than null, so callers
        // cannot distinguish it from an unknown number.
        if (!hasAccessPhoneState && !hasAccessSmsState) {
            return "";
        } else {
            return telephonyManager.getLine1Number();
        }
    }

    /**
     * @return SIM carrier network code or empty string if none
     *         is defined by the carrier.
     */
    public static String getDeviceSimOperatorNetworkCode(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        final String simOperator = telephonyManager.getSimOperator();
        String carrierNetworkCode = "";
        // The first three digits of the operator string are the country code and the rest is the
        // network code, e.g. "310260" gives "260"; exactly three digits give "".
        if (simOperator != null && simOperator.length() >= 3) {
            carrierNetworkCode = simOperator.substring(3);
        }
        return carrierNetworkCode;
    }

    /**
     * @return SIM carrier country code or empty string if none
     *         is defined by the carrier.
     */
    public static String getDeviceSimOperatorCountryCode(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        final String simOperator = telephonyManager.getSimOperator();
        String carrierCountryCode = "";
        // For "310260" this yields "310"; shorter or null operator strings give "".
        if (simOperator != null && simOperator.length() >= 3) {
            carrierCountryCode = simOperator.substring(0, 3);
        }
        return carrierCountryCode;
    }

    /**
     * @return Google account names or null if Context does not have
     *         permission to get Google accounts or their tokens.
     */
    public static List<String> getDeviceGoogleAccountNames(Context context) {
        // Returns null without permission but an empty list when there are no Google accounts.
        AccountManager accountManager = AccountManager.get(context);
        if (context.checkCallingOrSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        final Account[] accounts = accountManager.getAccountsByType(Const.GOOGLE_ACCOUNT_TYPE);
        final List<String> googleAccounts = new ArrayList<String>();
        for (final Account account : accounts) {
            googleAccounts.add(account.name);
        }
        return googleAccounts;
    }

    /**
     * @return True if this package is an active admin.
     */
    public static boolean isDeviceAdmin(Context context) {
        final DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        final List<ComponentName> activeAdmins = devicePolicyManager.getActiveAdmins();
        // False with no admins at all; otherwise any active admin component from this package
        // counts.
        if (activeAdmins == null || activeAdmins.isEmpty()) {
            return false;
        }

        // Here activeAdmins contains not null list
        String currentPackageName = context.getPackageName();
        for (ComponentName activeAdmin : activeAdmins) {
            if (activeAdmin.getPackageName().equals(currentPackageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return The version code of the application. This is a build number, higher
     *         versions have higher version codes: the success or failure of many
     *         actions depend on this code.
     */
    public static int getVersionCode(Context context) {
        // -1 is returned when the package lookup fails.
        int versionCode = -1;
        final PackageManager packageManager = context.getPackageManager();
        try {
            versionCode = packageManager.getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (NameNotFoundException e) {
            Log.e("DeviceInfo", "NameNotFoundException", e);
        }
        return versionCode;
    }

    /**
     * @return The version name of the application.
     */
    public static String getVersionName(Context context) {
        final PackageInfo info = getPackageInfo(context);
        // Falls back to an empty string when the package info cannot be read.
        return info != null ? info.versionName : "";
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            final PackageManager packageManager = context.getPackageManager();
            return packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (NameNotFoundException e) {
            Log.e("DeviceInfo", "getPackageInfo() NameNotFoundException", e);
        }
        return null;
    }

    /**
     * @return The version code and version name of the application.
     */
    public static String getApplicationVersion(Context context) {
        // For version name "2.1" and code 45 this yields "2.1.45"; a failed lookup gives ".-1".
        return getVersionName(context) + "." + getVersionCode(context);
    }

    /**
     * @return The current version string of the operating system.
     */
    public static String getOperatingSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * @return The language code from the resources. This is set for each application
     *         language and guaranteed to be correct.
     */
    public static String getLanguageCode(Context context) {
        return context.getString(R.string.LanguageCode);
    }

    /**
     * @return Whether protection are on/off.
     */
    public static String getDeviceAdminState(Context context) {
        DevicePolicyManager dp = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return (dp.isAdminActive(new ComponentName(context, DeviceAdminCustomReceiver.class)) ? "ON" : "OFF");
    }

    /**
     * @return SSID of the wireless network the device is currently connected to or
     *         current carrier of the cellular network connection or other network type
     *         name, or empty when permissions for defining of network type are not
     *         granted or null when requested service is not available.
     */
    private static String getSsid(Context context) {
        // Returns "" when permissions are missing, null when there is no active network, and null
        // when a network exists but is not connected.
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }

        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            return null;
        }

        String ssid = null;
        if (networkInfo.isConnected()) {
            switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                    ssid = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
                    break;

                case ConnectivityManager.TYPE_WIFI:
                    if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
                        return "";
                    }
                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    String wifiSsid = wifiManager.getConnectionInfo().getSSID();
                    // The platform wraps a UTF-8 SSID in double quotes; only one leading and one
                    // trailing quote are stripped.
                    ssid = wifiSsid.replaceAll("^\"|\"$", "");
                    break;

                default:
                    // For other connection types the type name is reported in place of an SSID.
                    ssid = networkInfo.getTypeName();
            }
        }
        return ssid;
    }

    /**
     * Returns the name of the SSID of the connected wifi network at the
     * moment the DeviceInfo object was created.
     * 
     * @return The SSID of the connected wifi network.
     */
    public String getSsid() {
        return mSsid;
    }

    /**
     * Gets the locale at the moment the DeviceInfo object was created.
     * 
     * @return The name of the locale.
     */
    public String getLocale() {
        return mLocale;
    }

}
