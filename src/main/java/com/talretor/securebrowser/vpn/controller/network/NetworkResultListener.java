/*
 * Callback pair that receives either the parsed JSON response or the Volley error.
 */
package com.talretor.securebrowser.vpn.controller.network;

import com.android.volley.VolleyError;

import org.json.JSONObject;

public interface NetworkResultListener {
    void executeOnSuccess(JSONObject jsonObject);

    void executeOnError(VolleyError error);
}
