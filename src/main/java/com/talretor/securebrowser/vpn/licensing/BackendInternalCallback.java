package com.talretor.securebrowser.vpn.licensing;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brarilia.common.backend.WebUtility;
import com.talretor.securebrowser.vpn.licensing.models.server.BackendResponse;

/**
 * Adapts Volley's listeners for a processWalletSubscription request: a 2xx answer is a success, after which the
 * account's licences are queried again so the stored list holds what the server granted; anything else is an
 * error with the HTTP status (-1 when no answer came).
 */
abstract class BackendInternalCallback<T extends BackendResponse> implements Response.Listener<T>, Response.ErrorListener {
    private final Context mContext;
    private final String mGpiAdid;

    BackendInternalCallback(Context context, String gpiAdid, Object callback) {
        if (callback == null) {
            throw new IllegalArgumentException("passed callback shouldn't be null");
        }
        mContext = context.getApplicationContext();
        mGpiAdid = gpiAdid;
    }

    abstract void onSuccess(T response);

    abstract void onError(int errorCode, String errorMsg);

    @Override
    public void onResponse(T response) {
        if (response == null) {
            onError(-1, "response is null");
        } else if (response.getStatusCode() / 100 != 2) {
            onError(response.getStatusCode(), response.getMessage());
        } else {
            Licensing.queryLicenses(mContext, mGpiAdid, new LicensesRefresher());
            onSuccess(response);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        onError(WebUtility.getHTTPErrorCode(error), WebUtility.getMessage(error));
    }
}
