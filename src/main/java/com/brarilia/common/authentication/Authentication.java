/*
 * Sends the account requests through the shared OeRequestQueue and hands each answer to the
 * caller's listener. Login and sign-up go to AUTH_URL passed through Backend.onServer, while
 * refresh goes to Backend.BACKEND_URL. Each method builds one OeRequest from a Gson payload, the
 * response class, the success and error callbacks and TIMEOUT_MS, then adds it to the queue.
 * Failed answers are read with getBody, which BasicApiCallback also uses. initializeSSLContext
 * replaces the process-wide HTTPS socket factory and is meant to run before any connection that
 * should use TLS 1.2.
 */
package com.brarilia.common.authentication;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.brarilia.common.authentication.models.BasicApiResponse;
import com.brarilia.common.authentication.models.LoginPayload;
import com.brarilia.common.authentication.models.LoginResponse_1;
import com.brarilia.common.authentication.models.RefreshTokenResponse;
import com.brarilia.common.authentication.models.UserAttributesPayload;
import com.brarilia.common.backend.Backend;
import com.brarilia.common.backend.WebUtility;
import com.brarilia.common.backend.models.RefreshTokenPayLoad;
import com.brarilia.common.backend.oe.OeRequest;
import com.brarilia.common.backend.oe.OeRequestQueue;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * The account API: e-mail login (OAuth password grant), sign-up and token refresh. Base URLs follow the server
 * setting (Backend.onServer).
 */
public class Authentication {
    private static final String TAG = Authentication.class.getSimpleName();
    private static final String AUTH_URL = "https://auth.example/";
    private static final String TOKEN_PATH = "oauth/token";
    private static final String USERS_PATH = "wp-json/api/v1/users";
    private static final String CLIENT_ID = "YOUR_CLIENT_ID";
    private static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    /**
     * Fifteen seconds, passed to every request built here and used as the starting timeout of
     * getRetryPolicy.
     */
    private static final int TIMEOUT_MS = 15 * 1000;

    /**
     * Guarded by the synchronized initializer and set only after the factory is installed, so a
     * failed attempt is tried again on the next call.
     */
    private static boolean sslInitialized;

    /**
     * Lets HTTPS connections use TLS 1.2 on devices whose default context does not enable it. Certificates are
     * checked by the platform as usual; nothing is pinned.
     */
    public static synchronized void initializeSSLContext(Context context) {
        if (sslInitialized) {
            return;
        }
        try {
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            // Null arguments make the provider use its default key managers, trust managers and
            // random source.
            sslContext.init(null, null, null);
            // This changes the default for every HttpsURLConnection the process opens afterwards,
            // not only for the requests of this class.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
            sslInitialized = true;
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "TLS 1.2 not available " + e);
        }
    }

    /** A new retry policy for one account request (policies keep per-request state). */
    public static RetryPolicy getRetryPolicy() {
        // A maximum of 1 allows one retry after the first attempt, with the timeout raised by the
        // backoff multiplier before the retry.
        return new DefaultRetryPolicy(TIMEOUT_MS, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
    }

    /** Logs in with e-mail and password; the listener gets the tokens or the server's error code. */
    public static void loginUser(Context context, final String email, String password,
                                 final AuthenticationListener listener) {
        OeRequest<LoginPayload, LoginResponse_1> request = new OeRequest<>(Backend.onServer(AUTH_URL) + TOKEN_PATH,
                new LoginPayload(email, password), LoginResponse_1.class,
                listener::onAuthSuccess,
                error -> {
                    // The body is parsed leniently, so the server's fields win when present and
                    // Volley's values fill the gaps. For example, a body of
                    // {"error_code":910,"message":"..."} gives code 910, an HTML 502 page gives
                    // 502, and a timeout with no answer gives -1.
                    String body = getBody(error);
                    JSONObject json = toJson(body);
                    int code = json.optInt("error_code", WebUtility.getHTTPErrorCode(error));
                    String message = json.optString("message", WebUtility.getMessage(error));
                    listener.onAuthError(code, message, body, email);
                }, TIMEOUT_MS);
        OeRequestQueue.getInstance(context).add(request);
    }

    /** Creates an account; the listener gets the server's message or its error code and description. */
    public static void registerUser(Context context, UserAttributesPayload payload, BasicApiListener listener) {
        // The same callback object serves as both the success listener and the error listener of
        // the request.
        BasicApiCallback callback = new BasicApiCallback(listener);
        OeRequest<RegisterPayload, BasicApiResponse> request = new OeRequest<>(Backend.onServer(AUTH_URL) + USERS_PATH,
                new RegisterPayload(payload), BasicApiResponse.class, callback, callback, TIMEOUT_MS);
        OeRequestQueue.getInstance(context).add(request);
    }

    /** Trades the refresh token for new tokens at the backend. */
    public static void refereshToken(Context context, String refreshToken, final RefreshTokenLintener listener) {
        // Refresh errors carry only the HTTP status, Volley's message text and the raw body;
        // unlike login, the body is not searched for an error_code.
        OeRequest<RefreshTokenPayLoad, RefreshTokenResponse> request = new OeRequest<>(Backend.BACKEND_URL + TOKEN_PATH,
                new RefreshTokenPayLoad(refreshToken), RefreshTokenResponse.class,
                listener::onRefershSuccess,
                error -> listener.onErrorResponse(WebUtility.getHTTPErrorCode(error), WebUtility.getMessage(error),
                        getBody(error)), TIMEOUT_MS);
        OeRequestQueue.getInstance(context).add(request);
    }

    /** The body of a failed request's answer, "" when none came. */
    static String getBody(VolleyError error) {
        // Each link is checked in turn, so a timeout or connection failure, which has no
        // networkResponse, yields "".
        return error != null && error.networkResponse != null && error.networkResponse.data != null
                ? new String(error.networkResponse.data, StandardCharsets.UTF_8) : "";
    }

    /**
     * Never throws: an empty or non-JSON body becomes an empty object, so the opt lookups fall
     * back to their defaults.
     */
    private static JSONObject toJson(String body) {
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** {"data":{client_id, client_secret, attributes{...}}} */
    private static class RegisterPayload {
        @SerializedName("data")
        private final Data data;

        RegisterPayload(UserAttributesPayload attributes) {
            data = new Data(attributes);
        }
    }

    /**
     * The client credentials are instance fields, so Gson writes them into every sign-up body next
     * to the nested attributes.
     */
    private static class Data {
        @SerializedName("client_id")
        private final String clientId = CLIENT_ID;
        @SerializedName("client_secret")
        private final String clientSecret = CLIENT_SECRET;
        @SerializedName("attributes")
        private final UserAttributesPayload attributes;

        Data(UserAttributesPayload attributes) {
            this.attributes = attributes;
        }
    }
}
