/*
 * Maps country code strings to drawable resource ids through one shared instance. getCountryFlag
 * asks ResourceHelper for a drawable named after the code and falls back to the nearest drawable
 * when the lookup throws or yields 0. getCountyVPNFlag first normalises the code with
 * sortCountryCode, then picks from a fixed table and returns 0 for codes outside it. No state is
 * kept between calls.
 */
package com.talretor.securebrowser.helpers.vpn_helper;

import android.text.TextUtils;

import com.talretor.securebrowser.R;
import com.talretor.securebrowser.helpers.context_helper.ResourceHelper;

public class CountryFlags {


    /**
     * The JVM initialises this nested class only on the first getInstance call, so the single
     * instance is created lazily and exactly once, with no explicit locking.
     */
    private static final class CountryFlagsHolder {
        private final static CountryFlags instance = new CountryFlags();
    }

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private CountryFlags(){}

    public static CountryFlags getInstance() {
        return CountryFlagsHolder.instance;
    }

    public int getCountryFlag(String country) {
        // The code must be non-null, because this equals call runs outside the try block. "uk" is
        // rewritten to "gb" so that both codes look up the same resource name.
        country = country.equals("uk") ? "gb" : country;
        int resId = R.drawable.nearest;
        try {
            // If this call throws, resId keeps the nearest drawable set just above.
            resId = ResourceHelper.getInstance().getImageResources(country, R.drawable.nearest);
        } catch (Exception e) {
        }
        // A 0 id from the lookup is also replaced by the nearest drawable, so neither a failed
        // lookup nor a missing resource returns 0 here.
        return resId == 0 ? R.drawable.nearest : resId;
    }

    /**
     * Unlike getCountryFlag, this method can return 0. Traces: "US_East" becomes "us_east", then
     * "us", and yields united_states. "FR" becomes "fr" and yields france. "xx" matches no case
     * and yields 0. A null code passes through sortCountryCode unchanged, and switching on a null
     * String throws NullPointerException.
     */
    public int getCountyVPNFlag(String country) {
        int vpn_flag;
        country = sortCountryCode(country);
        switch (country) {
            case "nearest":
            // Matching is case-insensitive, because sortCountryCode has already lowercased the
            // input.
            case "nearest location": {
                vpn_flag = R.drawable.tab_vpn_on;
                break;
            }
            // "uk" is matched here and "gb" in the inner table, so both give united_kingdom.
            case "uk": {
                vpn_flag = R.drawable.united_kingdom;
                break;
            }
            default: {
                // only countries with a VPN flag drawable; any other code yields 0
                vpn_flag = 0;
                switch (country) {
                    case "au": {
                        vpn_flag = R.drawable.australia;
                        break;
                    }
                    case "at": {
                        vpn_flag = R.drawable.austria;
                        break;
                    }
                    case "be": {
                        vpn_flag = R.drawable.belgium;
                        break;
                    }
                    case "br": {
                        vpn_flag = R.drawable.brazil;
                        break;
                    }
                    case "bg": {
                        vpn_flag = R.drawable.bulgaria;
                        break;
                    }
                    case "ca": {
                        vpn_flag = R.drawable.canaada;
                        break;
                    }
                    case "cz": {
                        vpn_flag = R.drawable.czech;
                        break;
                    }
                    case "dk": {
                        vpn_flag = R.drawable.denmark;
                        break;
                    }
                    case "fr": {
                        vpn_flag = R.drawable.france;
                        break;
                    }
                    case "de": {
                        vpn_flag = R.drawable.germany;
                        break;
                    }
                    case "hk": {
                        vpn_flag = R.drawable.hongkong;
                        break;
                    }
                    case "hu": {
                        vpn_flag = R.drawable.hungary;
                        break;
                    }
                    case "it": {
                        vpn_flag = R.drawable.italy;
                        break;
                    }
                    case "jp": {
                        vpn_flag = R.drawable.japan;
                        break;
                    }
                    case "mx": {
                        vpn_flag = R.drawable.mexico;
                        break;
                    }
                    case "nl": {
                        vpn_flag = R.drawable.netherland;
                        break;
                    }
                    case "no": {
                        vpn_flag = R.drawable.norway;
                        break;
                    }
                    case "pl": {
                        vpn_flag = R.drawable.poland;
                        break;
                    }
                    case "ro": {
                        vpn_flag = R.drawable.romania;
                        break;
                    }
                    case "sg": {
                        vpn_flag = R.drawable.singapore;
                        break;
                    }
                    case "es": {
                        vpn_flag = R.drawable.spain;
                        break;
                    }
                    case "se": {
                        vpn_flag = R.drawable.sweden;
                        break;
                    }
                    case "ch": {
                        vpn_flag = R.drawable.switzerland;
                        break;
                    }
                    case "gb": {
                        vpn_flag = R.drawable.united_kingdom;
                        break;
                    }
                    case "us": {
                        vpn_flag = R.drawable.united_states;
                        break;
                    }

                }
                // Leaves the outer switch after the inner table has set vpn_flag or left it at 0.
                break;
            }
        }

        return vpn_flag;
    }

    /**
     * Lowercases the code, and any code containing "us_" anywhere collapses to "us", e.g.
     * "US_WEST" becomes "us". TextUtils.isEmpty is true for both null and "", so those are
     * returned untouched.
     */
    private String sortCountryCode(String country) {
        if(!TextUtils.isEmpty(country)) {
            country = country.toLowerCase();
            if (country.contains("us_")) {
                country = "us";
            }
        }
        return country;
    }

}
