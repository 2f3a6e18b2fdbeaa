/*
 * Turns Volley's two callbacks into one BasicApiListener, so a single instance is passed as both
 * the success listener and the error listener of a request. On failure, BasicError pulls the
 * server's "code" and "message" out of the error body. The second argument of onApiFailled is
 * WebUtility's diagnostic text (status and body), which is kept apart from the user-facing
 * description.
 */
package com.brarilia.common.authentication;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brarilia.common.backend.WebUtility;
import com.brarilia.common.authentication.models.BasicApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapts Volley's listeners to a BasicApiListener; a failure is described by the error body's "code" and
 * "message".
 */
public class BasicApiCallback implements Response.Listener<BasicApiResponse>, Response.ErrorListener {
    private final BasicApiListener mListener;

    public BasicApiCallback(BasicApiListener listener) {
        mListener = listener;
    }

    @Override
    public void onResponse(BasicApiResponse response) {
        mListener.onApiSuccess(response);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        mListener.onApiFailled(new BasicError(error), WebUtility.getMessage(error));
    }

    /** What the server said about a failed call: its code (e.g. "email_exists"), description and body. */
    public static class BasicError {
        private final String code;
        private final String desc;
        private final String json;

        /**
         * For example, the body {"code":"email_exists","message":"Email taken"} gives code
         * "email_exists" and desc "Email taken". A timeout with no body gives code "" and desc
         * "The server took too long to answer. Please try again." A 400 response with an
         * unparseable body gives code "" and the fixed fallback text.
         */
        BasicError(VolleyError error) {
            json = Authentication.getBody(error);
            JSONObject body;
            try {
                body = new JSONObject(json);
            } catch (JSONException e) {
                body = new JSONObject();
            }
            code = body.optString("code");
            String message = body.optString("message");
            String forUser = WebUtility.errorMessageForUser(error);
            desc = !message.isEmpty() ? message : !forUser.isEmpty() ? forUser : "Something went wrong. Please try again.";
        }

        public String getCode() {
            return code;
        }

        public String getDesc() {
            return desc;
        }

        public String getJson() {
            return json;
        }
    }
}
