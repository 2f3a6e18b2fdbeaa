/*
 * Sends JSON requests through Volley and hands each outcome to a NetworkResultListener. One shared
 * instance owns one RequestQueue, built from the application context the first time getInstance is
 * called. fetchUser builds a JSON body and passes it to fetchJsonPost, which picks the HTTP method
 * from the URL and queues the request. fetchJson is the GET path: it adds headers from getHeaderss
 * and records failures through CustomExceptionConfig before calling the listener.
 */
package com.talretor.securebrowser.vpn.controller.network;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.brarilia.common.backend.WebUtility;
import com.talretor.securebrowser.custom_exceptions.CustomExceptionConfig;
import com.talretor.securebrowser.custom_exceptions.UserFetchApiException;
import com.talretor.securebrowser.helpers.logger.Logger;
import com.talretor.securebrowser.vpn.TalretorVPNApplication;
import com.talretor.securebrowser.vpn.util.TalretorVpnPrefs;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NetworkManagerTesting {

    public static final String TAG = NetworkManager.class
            .getSimpleName();
    private static final String AUTHORIZATION = "Authorization";
    /**
     * Set only inside the synchronized getInstance, so at most one instance is created.
     */
    private static NetworkManagerTesting mInstance;
    private final String mUser = "http://staging.api-host.example/api/v1/borrower/stepOne";
    /**
     * Assigned once in the constructor; later calls to getRequestQueue return this same queue.
     */
    private RequestQueue mRequestQueue;

    private NetworkManagerTesting(Context context) {
        mRequestQueue = getRequestQueue(context);
    }

    /**
     * Gets instance.
     *
     * @param context the context
     * @return the instance
     */
    public static synchronized NetworkManagerTesting getInstance(Context context) {
        // Only the first caller's context is used to build the queue; contexts passed on later
        // calls are ignored.
        if (mInstance == null) {
            mInstance = new NetworkManagerTesting(context);
        }
        return mInstance;
    }

    public RequestQueue getRequestQueue(Context context) {
        if (mRequestQueue == null) {
            // The application context is used so the queue does not keep a reference to a
            // short-lived context such as an Activity.
            mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }

        return mRequestQueue;
    }

    /**
     * Any exception from building the body or queuing the request is caught and dropped, and in
     * that case the listener is never called.
     */
    public void fetchUser(Context context, final NetworkResultListener listener) {
        JSONObject json = null;
        try {

            json = new JSONObject();
            json.put("emailAddress", "test.user@mail.example");
            json.put("password", "PASSWORD_PLACEHOLDER");
            json.put("confirmPassword", "PASSWORD_PLACEHOLDER");

            // mUser contains none of "devices/", "/license" or "/subscription", so fetchJsonPost
            // sends this request as a POST.
            fetchJsonPost(context, listener, mUser, json, UserFetchApiException.class.getSimpleName());

        } catch (Exception e) {

        }
    }


    private void fetchJson(Context context, final NetworkResultListener networkResultListener,
                           final String URL, final String correspondingExceptionClass) {
        Logger.logD(TAG, "fetchJson url " + URL);

        // Sends no body, so the request carries only the URL and the headers from getHeaderss.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET,
                URL, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Logger.logD(TAG, "onResponse(JSONObject response) " + response.toString());
                        networkResultListener.executeOnSuccess(response);

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                String errorMessage;
                // With a null error a fixed message is logged, and the null error is still passed
                // to the listener.
                if (error == null) {
                    errorMessage = "Volly error Unknown response";
                } else {
                    errorMessage = WebUtility.getMessage(error);
                }
                // The failure is recorded with the URL and the caller's exception class name
                // before the listener runs.
                CustomExceptionConfig.getInstance().logException(URL, "", errorMessage, correspondingExceptionClass);
                networkResultListener.executeOnError(error);

            }
        }

        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Headers are rebuilt for each request, so a token saved after queuing is read
                // when Volley asks for them.
                return getHeaderss();
            }
        };

        getRequestQueue(context).add(jsonRequest);
    }

    private void fetchJsonPost(Context context, final NetworkResultListener networkResultListener,
                               final String URL, JSONObject json, final String correspondingExceptionClass) {

        Logger.logE(TAG, "fetchJson url " + URL);
        Logger.logE(TAG, "Json url " + json.toString());


        int method;

        // The checks run in order. For example, ".../devices/7" gives PATCH, ".../subscription/3"
        // gives PUT, and ".../subscription" gives POST because it ends with "/subscription".
        if (URL.contains("devices/")) {
            method = Request.Method.PATCH;
        } else if (URL.contains("/license") ||
                (URL.contains("/subscription") && !URL.endsWith("/subscription"))) {
            method = Request.Method.PUT;
        } else {
            method = Request.Method.POST;
        }

        JsonObjectRequest jsonRequest = new JsonObjectRequest(method,
                URL, json,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Logger.logD(TAG, "onResponse(JSONObject response) " + response.toString());
                        networkResultListener.executeOnSuccess(response);

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                if (error != null) {
                    WebUtility.getMessage(error);
                }
                // The error is passed on as given and may be null.
                networkResultListener.executeOnError(error);

            }
        }

        ) {
            // No getHeaders override here, so these requests send Volley's default headers and no
            // Authorization header.
            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };

        getRequestQueue(context).add(jsonRequest);
    }

    /**
     * The token is read from preferences on each call.
     */
    private HashMap<String, String> getHeaderss() {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");

        String token = TalretorVpnPrefs.getAuthToken(TalretorVPNApplication.getInstance());

        // After the "Bearer " prefix the string is never empty, so the check below always adds the
        // Authorization header, even when the stored token is empty.
        token = "Bearer " + token;

        // Only the fact that the header is ready is logged, never the token.
        Logger.logD(TAG, "AUTHORIZATION header prepared");

        if (!TextUtils.isEmpty(token)) {
            headers.put(AUTHORIZATION, token);
        }

        return headers;
    }

}
