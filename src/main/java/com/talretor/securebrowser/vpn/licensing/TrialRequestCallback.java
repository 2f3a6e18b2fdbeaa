package com.talretor.securebrowser.vpn.licensing;

import com.talretor.securebrowser.vpn.licensing.models.server.TrialResponse;

/**
 * Exactly one of the two methods is invoked for each trial request.
 */
public interface TrialRequestCallback {
    void onTrialRequestSuccess(TrialResponse response);

    /**
     * @param errorCode the HTTP status, or -1 when no answer came
     * @param errorMsg  the error message
     */
    void onTrialRequestError(int errorCode, String errorMsg);
}
