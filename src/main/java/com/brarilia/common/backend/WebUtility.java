package com.brarilia.common.backend;

import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Texts and codes taken from a failed Volley request.
 */
public class WebUtility {

    /** "status:&lt;code&gt; &lt;body&gt;" for an HTTP answer, else the error type and its message; "" for no error. */
    public static String getMessage(VolleyError error) {
        if (error == null) {
            return "";
        }
        NetworkResponse response = error.networkResponse;
        if (response != null) {
            return "status:" + response.statusCode + " " + getBody(response);
        }
        return error.getClass().getSimpleName() + (error.getMessage() != null ? " " + error.getMessage() : "");
    }

    /** The HTTP status of the answer, or -1 when no answer came. */
    public static int getHTTPErrorCode(VolleyError error) {
        if (error == null || error.networkResponse == null) {
            return -1;
        }
        return error.networkResponse.statusCode;
    }

    /** A text to show the user, or "" when there is nothing worth showing. */
    public static String errorMessageForUser(VolleyError error) {
        if (error == null) {
            return "";
        }
        if (error.networkResponse != null) {
            String message = getServerMessage(getBody(error.networkResponse));
            if (!message.isEmpty()) {
                return message;
            }
            if (error.networkResponse.statusCode >= 500) {
                return "The server is not available right now. Please try again later.";
            }
            return "";
        }
        if (error instanceof TimeoutError) {
            return "The server took too long to answer. Please try again.";
        }
        if (error instanceof NetworkError) {
            return "Connect to a mobile or Wi-Fi network to continue.";
        }
        return "";
    }

    private static String getBody(NetworkResponse response) {
        return response.data == null ? "" : new String(response.data, StandardCharsets.UTF_8);
    }

    private static String getServerMessage(String body) {
        try {
            JSONObject json = new JSONObject(body);
            return json.optString("message", json.optString("error_description", ""));
        } catch (JSONException e) {
            return "";
        }
    }
}
