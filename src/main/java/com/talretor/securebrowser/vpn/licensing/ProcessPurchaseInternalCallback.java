/*
 * Hands a purchase request's result, already sorted by BackendInternalCallback into success or
 * error, to the caller's ProcessPurchaseCallback.
 */
package com.talretor.securebrowser.vpn.licensing;

import android.content.Context;

import com.talretor.securebrowser.vpn.licensing.models.server.ProcessPurchaseResponse;

/**
 * Tells a ProcessPurchaseCallback the outcome of its request.
 */
class ProcessPurchaseInternalCallback extends BackendInternalCallback<ProcessPurchaseResponse> {
    private final ProcessPurchaseCallback mCallback;

    public ProcessPurchaseInternalCallback(Context context, String gpiAdid, ProcessPurchaseCallback callback) {
        super(context, gpiAdid, callback);
        // The superclass constructor throws on a null callback, so mCallback is never null in the
        // methods below.
        mCallback = callback;
    }

    @Override
    void onSuccess(ProcessPurchaseResponse response) {
        mCallback.onProcessPurchaseSuccess(response);
    }

    @Override
    void onError(int errorCode, String errorMsg) {
        mCallback.onProcessPurchaseError(errorCode, errorMsg);
    }
}
