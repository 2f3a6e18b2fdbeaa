package com.talretor.securebrowser.custom_exceptions;

/**
 * Non-fatal reported by CustomExceptionConfig when the login request fails.
 */
public class UserLoginApiException extends Exception {
    public UserLoginApiException(String message) {
        super(message);
    }
}
