/*
 * Builds Volley GET requests with no body, logging each URL at debug level when it is constructed.
 */
package com.brarilia.common.backend.oe;

import android.util.Log;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;

/**
 * GET request without a body.
 * @param <T> The type of the expected response.
 */
public class RESTRequest<T> extends OeRequest<Object, T> {
    private static final String TAG = RESTRequest.class.getName();

    public RESTRequest(
            String url,
            Class<T> responseClass,
            Listener<T> listener,
            ErrorListener errorListener) {
        // A null body goes through OeRequest's method constructor. This variant inherits the 2500
        // ms timeout with one retry and a 1.0 backoff.
        super(Method.GET,
                url,
                null,
                responseClass,
                listener,
                errorListener);

        // Logs whether or not CommonLibrary.DEBUG is set, unlike OeRequest's response log.
        Log.d(TAG, "[request] " + url);
    }

    public RESTRequest(
            String url,
            Class<T> responseClass,
            Listener<T> listener,
            ErrorListener errorListener,
            int timeoutMs,
            int maxNumRetries,
            float backoffMultiplier) {
        // Passes the caller's retry settings straight to DefaultRetryPolicy.
        super(Method.GET,
                url,
                null,
                responseClass,
                listener,
                errorListener,
                timeoutMs,
                maxNumRetries,
                backoffMultiplier);

        Log.d(TAG, "[request] " + url);
    }
}
