/*
 * Holds an authentication failure's status code and error message, both set only in the
 * constructor and exposed read-only.
 */
package com.brarilia.common.events;

public class AuthFailEvent {
    private int mStatusCode;
    private String mErrorMessage;

    public AuthFailEvent (int statusCode, String errorMessage) {
        mStatusCode = statusCode;
        mErrorMessage = errorMessage;
    }

    public int getStatusCode() { return mStatusCode; }
    public String getErrorMessage() { return mErrorMessage; }
}
