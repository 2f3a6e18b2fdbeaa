package com.talretor.securebrowser.vpn.licensing;

import android.util.Log;

import com.talretor.securebrowser.vpn.licensing.models.restful.License;

import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * Stores the licences a query returned and tells the app about them; used after the server processed a purchase
 * or a trial request.
 */
class LicensesRefresher implements LicensesCallback {
    private static final String TAG = LicensesRefresher.class.getSimpleName();

    @Override
    public void onLicenseQuerySuccess(List<License> listOfLicenses) {
        LicenceSetting.saveLicenses(listOfLicenses);
        EventBus.getDefault().post(new LicensesRefreshedEvent(listOfLicenses));
    }

    @Override
    public void onLicenseQueryError(int errorCode, String errorMsg) {
        Log.e(TAG, "licences not refreshed " + errorCode + " " + errorMsg);
    }
}
