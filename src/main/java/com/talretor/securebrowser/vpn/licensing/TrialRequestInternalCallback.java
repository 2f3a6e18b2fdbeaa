package com.talretor.securebrowser.vpn.licensing;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brarilia.common.backend.WebUtility;
import com.talretor.securebrowser.vpn.licensing.models.server.TrialResponse;

/**
 * Adapts Volley's listeners to a TrialRequestCallback; after a 2xx answer the account's licences are queried again
 * so the stored list holds what the server granted.
 */
class TrialRequestInternalCallback implements Response.Listener<TrialResponse>, Response.ErrorListener {
    private final Context mContext;
    private final String mGpiAdid;
    private final TrialRequestCallback mCallback;

    public TrialRequestInternalCallback(Context context, String gpiAdid, TrialRequestCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("passed callback shouldn't be null");
        }
        mContext = context.getApplicationContext();
        mGpiAdid = gpiAdid;
        mCallback = callback;
    }

    @Override
    public void onResponse(TrialResponse response) {
        if (response == null) {
            mCallback.onTrialRequestError(-1, "response is null");
        } else if (response.getStatusCode() / 100 != 2) {
            mCallback.onTrialRequestError(response.getStatusCode(), response.getMessage());
        } else {
            Licensing.queryLicenses(mContext, mGpiAdid, new LicensesRefresher());
            mCallback.onTrialRequestSuccess(response);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        mCallback.onTrialRequestError(WebUtility.getHTTPErrorCode(error), WebUtility.getMessage(error));
    }
}
