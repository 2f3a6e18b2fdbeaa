package com.talretor.securebrowser.helpers.vpn_helper;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.talretor.securebrowser.R;

/**
 * The VPN location the user chose (title and region id) and the flag the browser shows for it while the VPN is on.
 */
public class InitializeVpn {
    private static final String NEAREST = "nearest";
    private static InitializeVpn instance;

    private String currentLocation = "";
    private String currentLocationId = NEAREST;

    private InitializeVpn() {
    }

    public static synchronized InitializeVpn getInstance() {
        if (instance == null) {
            instance = new InitializeVpn();
        }
        return instance;
    }

    public void setCurrentLocation(String title) {
        currentLocation = title == null ? "" : title;
    }

    public void setCurrentLocationId(String region) {
        currentLocationId = region == null || region.isEmpty() ? NEAREST : region;
    }

    /**
     * The flag of the chosen region's country (region ids are "cc" or "cc_city"), or the plain VPN-on icon for the
     * nearest location or a country without one.
     */
    public Drawable getFlag(Activity activity) {
        int flag = CountryFlags.getInstance().getCountyVPNFlag(currentLocationId.split("_")[0]);
        return ContextCompat.getDrawable(activity, flag != 0 ? flag : R.drawable.tab_vpn_on);
    }
}
