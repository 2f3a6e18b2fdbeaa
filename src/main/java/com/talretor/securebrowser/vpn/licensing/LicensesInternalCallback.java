/*
 * Adapts Volley's success and error listeners to a LicensesCallback. A null response is reported
 * as error -1 with a fixed message. A Volley error passes on its HTTP code and message through
 * WebUtility. A non-null response is reduced to one license per product acronym before success is
 * reported.
 */
package com.talretor.securebrowser.vpn.licensing;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brarilia.common.backend.WebUtility;
import com.talretor.securebrowser.vpn.licensing.models.restful.License;
import com.talretor.securebrowser.vpn.licensing.models.restful.LicenseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class LicensesInternalCallback implements Response.Listener<LicenseArray>, Response.ErrorListener {
    private LicensesCallback mCallback;

    public LicensesInternalCallback(LicensesCallback callback) {
        // Rejecting null here lets both handlers call mCallback without checks.
        if (callback == null) {
            throw new IllegalArgumentException("passed callback shouldn't be null");
        }
        mCallback = callback;
    }

    @Override
    public void onResponse(LicenseArray obj) {
        if (obj != null) {
            List<License> licenses = obj.getLicenses();

            mCallback.onLicenseQuerySuccess(processLicenses(licenses));
        } else {
            mCallback.onLicenseQueryError(-1, "response is null");
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        mCallback.onLicenseQueryError(WebUtility.getHTTPErrorCode(error), WebUtility.getMessage(error));
    }

    private List<License> processLicenses(List<License> licenses) {
        String productAcronym;
        Map<String, License> licenseMap = new HashMap<>();

        // group the licenses by product and keep the greatest one
        // - clean the key
        // - adjust the expiration date
        for (License license : licenses) {
            // keep this license unless the map already holds one for the same product
            // that compares greater or equal
            productAcronym = license.getProductAcronym();
            // A license replaces the stored one only if it compares strictly greater, so on a tie
            // the earlier one stays. For example, with A1 then A2 for product A and A2 greater, A1
            // is stored first and then A2 replaces it.
            if (!licenseMap.containsKey(productAcronym)
                    || license.compareTo(licenseMap.get(productAcronym)) > 0) {
                // Only the licenses that are kept get their key cleared and expiration adjusted.
                license.clearKey();
                license.adjustExpirationDate();
                licenseMap.put(productAcronym, license);
            }
        }

        // The order follows HashMap iteration, so callers must not rely on it.
        return new ArrayList<>(licenseMap.values());
    }
}
