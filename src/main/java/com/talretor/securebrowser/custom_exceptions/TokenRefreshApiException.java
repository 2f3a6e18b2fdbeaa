package com.talretor.securebrowser.custom_exceptions;

/**
 * Non-fatal reported by CustomExceptionConfig when the token refresh request fails.
 */
public class TokenRefreshApiException extends Exception {
    public TokenRefreshApiException(String message) {
        super(message);
    }
}
