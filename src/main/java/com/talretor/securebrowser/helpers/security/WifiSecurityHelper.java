/*
 * Rates the security of the connected Wi-Fi network as WPA2, WPA, WEP or none. It finds the scan
 * result whose SSID matches the connection and reads that result's capabilities text. Each
 * getNetworkType call recomputes the result and stores it in the singleton's networkType field
 * before returning it, so all callers share that field. Off Wi-Fi the result is an open "NONE"
 * type with an empty SSID. On Wi-Fi with no matching scan result, it has a null type and is
 * neither secure nor open.
 */
package com.talretor.securebrowser.helpers.security;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.talretor.securebrowser.helpers.logger.Logger;

import java.util.List;

public class WifiSecurityHelper {
    private static final String TAG = WifiSecurityHelper.class.getSimpleName();
    private boolean isAutoConnectVersion = false;
    private static final int TYPE_NONE = 0;
    private static final int TYPE_WPA2 = 1;
    private static final int TYPE_WPA = 2;
    private static final int TYPE_WEP = 3;

    /**
     * The last computed result; each getNetworkType call overwrites it.
     */
    private NetworkType networkType;


    public static WifiSecurityHelper getInstance() {
        return WifiSecurityHelperHolder.instance;
    }

    public NetworkType getNetworkType(Context context) {
        setNetworkType(context);
        return networkType;
    }

    public boolean isWifiNetwork(Context context) {
        // A link that is still connecting also counts as Wi-Fi here.
        ConnectivityManager connManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getNetworkInfo(TYPE_WIFI) is null on devices without Wi-Fi.
        return connManager != null && connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
    }


    private void setNetworkType(Context context) {
        if (isWifiNetwork(context)) {
            networkType = generateNetworkType(context);
        } else {
            // Off Wi-Fi the network is reported as open and not secure, with type "NONE" and an
            // empty SSID.
            networkType = new NetworkType(NetworkType.NT_NONE, false, true, "");
        }

    }

    public String getSsid(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        // The connection SSID is usually quoted, e.g. "\"Home\"" becomes "Home"; the regex removes
        // every double quote.
        return wifiManager != null ? wifiManager.getConnectionInfo().getSSID().replaceAll("\\\"", "") : "";
    }

    private NetworkType generateNetworkType(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        // The last scan the system holds, which can be null; the null case is handled below.
        List<ScanResult> scanResults = wifiManager.getScanResults();
        NetworkType networkType = new NetworkType();
        // Default when no scan result matches: a null type, neither secure nor open, so an unseen
        // network does not count as secure.
        networkType.setSecure(false);

        // Quotes are removed so the SSID can be compared with ScanResult.SSID, which has none.
        String ssid = wifiManager.getConnectionInfo().getSSID().replaceAll("\\\"", "");
        networkType.ssid = ssid;

        if (scanResults != null) {
            for (ScanResult sr : scanResults) {
                // Only the first matching entry counts when several access points share the SSID.
                if (ssid.equals(sr.SSID)) {
                    // E.g. "[WPA2-PSK-CCMP][ESS]" gives WPA2 and secure, "[WPA-PSK-TKIP][ESS]"
                    // gives WPA and not secure, "[ESS]" gives NONE and open.
                    String cap = sr.capabilities;
                    Logger.logD(TAG, sr.SSID + " capabilities : " + cap);

                    // WPA2 is tested before WPA because the text "WPA2" also contains "WPA";
                    // reversing the order would class WPA2 networks as WPA.
                    // Newer platforms report WPA2/WPA3 (SAE) networks under the "RSN" tag.
                    if (cap.contains(NetworkType.NT_WPA2) || cap.contains("RSN") || cap.contains("SAE")) {
                        // WPA2 is the only type marked secure; WPA and WEP are neither secure nor
                        // open.
                        networkType =  new NetworkType(NetworkType.NT_WPA2, true, false, ssid);
                    } else if (cap.contains(NetworkType.NT_WPA)) {
                        networkType =  new NetworkType(NetworkType.NT_WPA, false, false, ssid);
                    } else if (cap.contains(NetworkType.NT_WEP)) {
                        networkType =  new NetworkType(NetworkType.NT_WEP, false, false, ssid);
                    } else {
                        networkType =  new NetworkType(NetworkType.NT_NONE, false, true, ssid);
                    }
                    break;

                }
            }
        }

        return networkType;
    }


    /**
     * An inner, non-static class, so creating one needs a WifiSecurityHelper instance; secure and
     * open are separate flags.
     */
    public class NetworkType {

        public static final String NT_WPA2 = "WPA2";
        public static final String NT_WPA = "WPA";
        public static final String NT_WEP = "WEP";
        public static final String NT_NONE = "NONE";

        private String type;
        private boolean open;
        private boolean secure;
        private String ssid;

        /**
         * Arguments come in the order type, secure, open, ssid, with secure before open, so
         * swapping them would flip the two flags.
         */
        public NetworkType(String type, boolean secure, boolean open, String ssid) {
            this.type = type;
            this.secure = secure;
            this.open = open;
            this.ssid = ssid;
        }

        /**
         * Leaves type and ssid null and both flags false.
         */
        public NetworkType() {

        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public boolean isOpen() {
            return open;
        }

        public void setOpen(boolean open) {
            this.open = open;
        }

        public boolean isSecure() {
            return secure;
        }

        public void setSecure(boolean secure) {
            this.secure = secure;
        }

        public String getSsid() {
            return ssid;
        }
    }

    /**
     * Holder class, so the JVM creates the instance on the first getInstance call.
     */
    private static final class WifiSecurityHelperHolder {
        private static final WifiSecurityHelper instance = new WifiSecurityHelper();
    }
}
