/*
 * Pairs a response code with a readable message that always includes the code's description from
 * IabHelper.getResponseDesc.
 */
package com.talretor.securebrowser.vpn.licensing.models.billing;

import com.talretor.securebrowser.vpn.licensing.utils.IabHelper;

/**
 * Result of a billing operation: the billing response code and a message. Success is
 * BILLING_RESPONSE_RESULT_OK only.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        // Null or blank text falls back to the description alone: code 1 gives "1:User Canceled",
        // while "Boom" gives "Boom (response: 1:User Canceled)".
        if (message == null || message.trim().length() == 0) {
            mMessage = IabHelper.getResponseDesc(response);
        } else {
            mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
        }
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        // Every other code, the helper's negative ones included, is a failure.
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + getMessage();
    }
}
