package com.talretor.securebrowser.vpn.licensing;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brarilia.common.backend.WebUtility;
import com.talretor.securebrowser.vpn.licensing.models.server.ProcessPurchaseResponse;

/**
 * Adapts Volley's listeners to a ProcessPurchaseCallback; after a 2xx answer the account's licences are queried again
 * so the stored list holds what the server granted.
 */
class ProcessPurchaseInternalCallback implements Response.Listener<ProcessPurchaseResponse>, Response.ErrorListener {
    private final Context mContext;
    private final String mGpiAdid;
    private final ProcessPurchaseCallback mCallback;

    public ProcessPurchaseInternalCallback(Context context, String gpiAdid, ProcessPurchaseCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("passed callback shouldn't be null");
        }
        mContext = context.getApplicationContext();
        mGpiAdid = gpiAdid;
        mCallback = callback;
    }

    @Override
    public void onResponse(ProcessPurchaseResponse response) {
        if (response == null) {
            mCallback.onProcessPurchaseError(-1, "response is null");
        } else if (response.getStatusCode() / 100 != 2) {
            mCallback.onProcessPurchaseError(response.getStatusCode(), response.getMessage());
        } else {
            Licensing.queryLicenses(mContext, mGpiAdid, new LicensesRefresher());
            mCallback.onProcessPurchaseSuccess(response);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        mCallback.onProcessPurchaseError(WebUtility.getHTTPErrorCode(error), WebUtility.getMessage(error));
    }
}
