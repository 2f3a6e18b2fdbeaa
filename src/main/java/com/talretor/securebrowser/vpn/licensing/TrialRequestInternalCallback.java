/*
 * Hands a trial request's result, already sorted by BackendInternalCallback into success or error,
 * to the caller's TrialRequestCallback.
 */
package com.talretor.securebrowser.vpn.licensing;

import android.content.Context;

import com.talretor.securebrowser.vpn.licensing.models.server.TrialResponse;

/**
 * Tells a TrialRequestCallback the outcome of its request.
 */
class TrialRequestInternalCallback extends BackendInternalCallback<TrialResponse> {
    private final TrialRequestCallback mCallback;

    public TrialRequestInternalCallback(Context context, String gpiAdid, TrialRequestCallback callback) {
        super(context, gpiAdid, callback);
        // A null callback was already rejected by the superclass constructor.
        mCallback = callback;
    }

    @Override
    void onSuccess(TrialResponse response) {
        mCallback.onTrialRequestSuccess(response);
    }

    @Override
    void onError(int errorCode, String errorMsg) {
        mCallback.onTrialRequestError(errorCode, errorMsg);
    }
}
