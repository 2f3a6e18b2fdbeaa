/*
 * Volley request that sends a Gson-serialized body of type S and parses the reply into T. Each
 * constructor fixes a DefaultRetryPolicy from a timeout, a retry count and a backoff multiplier,
 * with a different default timeout for each constructor family. On response, the raw body is
 * decoded with the charset from the headers and parsed as a JSON object. The HTTP status is
 * injected under "statusCode" when the body lacks it, and the result is then handed to the Gson
 * instance and response class held by GsonRequest.
 */
package com.brarilia.common.backend.oe;

import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.HttpHeaderParser;
import com.brarilia.common.CommonLibrary;
import com.brarilia.common.backend.GsonRequest;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class OeRequest<S, T> extends GsonRequest<S, T> {
    /**
     * With one retry and a backoff of 1.0, Volley's DefaultRetryPolicy gives the retry a timeout
     * of 4000 + 4000 × 1.0 = 8000 ms, so the worst case is about 12 seconds across both attempts.
     */
    public static final int DEFAULT_TIMEOUT_MS = 4 * 1000;
    public static final int DEFAULT_TIMEOUT_MS_DEBUG = 6 * 1000;
    private static final String TAG = OeRequest.class.getName();
    /**
     * Resolves to "application/json; charset=utf-8", and getBodyContentType returns it for every
     * request.
     */
    private static final String PROTOCOL_CONTENT_TYPE =
            String.format("application/json; charset=%s", "utf-8");

    public OeRequest(
            String url,
            S requestBody,
            Class<T> responseClass,
            Listener<T> listener,
            ErrorListener errorListener) {
        // The URL-only constructors take the 6000 ms debug timeout when CommonLibrary.DEBUG is set
        // and 4000 ms otherwise, each with one retry and a 1.0 multiplier.
        this(url, requestBody, responseClass, listener, errorListener,
                CommonLibrary.DEBUG ? DEFAULT_TIMEOUT_MS_DEBUG : DEFAULT_TIMEOUT_MS, 1, 1.0f);
    }

    public OeRequest(
            String url,
            S requestBody,
            Class<T> responseClass,
            Listener<T> listener,
            ErrorListener errorListener,
            int timeoutMs) {
        this(url,
                requestBody,
                responseClass,
                listener,
                errorListener,
                timeoutMs,
                1,
                1.0f);
    }

    public OeRequest(
            String url,
            S requestBody,
            Class<T> responseClass,
            Listener<T> listener,
            ErrorListener errorListener,
            int timeoutMs,
            int maxNumRetries,
            float backoffMultiplier) {
        // The retry policy is set after super so that it replaces any policy the parent request
        // set up.
        super(url, requestBody, responseClass, null, listener, errorListener);
        setRetryPolicy(new DefaultRetryPolicy(
                timeoutMs,
                maxNumRetries,
                backoffMultiplier
        ));
    }

    public OeRequest(
            int method,
            String url,
            S requestBody,
            Class<T> responseClass,
            Listener<T> listener,
            ErrorListener errorListener) {
        // The method-taking constructors default to 2500 ms, which is shorter than the 4000 or
        // 6000 ms used by the URL-only ones.
        this(method, url, requestBody, responseClass, listener, errorListener, 2500, 1, 1.0f);
    }

    public OeRequest(
            int method,
            String url,
            S requestBody,
            Class<T> responseClass,
            Listener<T> listener,
            ErrorListener errorListener,
            int timeoutMs,
            int maxNumRetries,
            float backoffMultiplier) {
        super(method, url, requestBody, responseClass, null, listener, errorListener);
        setRetryPolicy(new DefaultRetryPolicy(
                timeoutMs,
                maxNumRetries,
                backoffMultiplier
        ));
    }

    @Override
    public String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));

            JSONObject jsonObject = new JSONObject(json);
            if (!jsonObject.has("statusCode")) {
                jsonObject.put("statusCode", response.statusCode);
            }
            json = jsonObject.toString();

            // The response is logged only in debug builds, after the statusCode injection, so the
            // log shows exactly what Gson parsed.
            if (CommonLibrary.DEBUG) {
                Log.i(TAG, "[response] " + json);
            }

            // The cache entry comes from the response headers, though the queue in this package
            // uses NoCache.
            return Response.success(
                    mGson.fromJson(json, mResponseClass),
                    HttpHeaderParser.parseCacheHeaders(response));

        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }
}
