/*
 * Persists the whole license list as one Gson JSON string under the settingLicenses key in
 * Settings and reads it back. saveLicenses replaces the full stored list each time.
 */
package com.talretor.securebrowser.vpn.licensing;

import android.text.TextUtils;

import com.brarilia.common.database.Settings;
import com.talretor.securebrowser.vpn.licensing.models.restful.License;
import com.talretor.securebrowser.vpn.licensing.models.restful.LicenseArray;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class LicenceSetting {

    public static void saveLicenses(List<License> licenseList) {
        LicenseArray licenseArray = new LicenseArray();
        licenseArray.setLicenses(licenseList);
        String licenseString = new Gson().toJson(licenseArray);
        Settings.writeSetting("settingLicenses", licenseString);

    }

    public static List<License> readLicenses() {
        // An empty or missing setting yields a new empty list rather than null.
        String licenseString = Settings.readSetting("settingLicenses", "");
        if (!TextUtils.isEmpty(licenseString)) {
            // The string is parsed through the same LicenseArray wrapper that saveLicenses wrote,
            // so both sides must keep that type.
            LicenseArray licenseArray = new Gson().fromJson(licenseString, LicenseArray.class);
            return licenseArray.getLicenses();
        } else {
            return new ArrayList<>();
        }
    }
}
