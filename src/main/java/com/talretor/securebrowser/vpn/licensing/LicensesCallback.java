package com.talretor.securebrowser.vpn.licensing;

import com.talretor.securebrowser.vpn.licensing.models.restful.License;

import java.util.List;

/**
 * Exactly one of the two methods is invoked for each query.
 */
public interface LicensesCallback {
    /**
     * Called when the response from BE is received.
     *
     * @param listOfLicenses the de-serialised and post-processed {@link License} objects inside a list
     */
    void onLicenseQuerySuccess(List<License> listOfLicenses);

    /**
     * BE fails to respond, or the response is null.
     *
     * @param errorCode  the error code reported by the Volley stack, or -1 for a null response
     * @param errorMsg   the error message
     */
    void onLicenseQueryError(int errorCode, String errorMsg);
}
