package com.talretor.securebrowser.custom_exceptions;

/**
 * Non-fatal reported by CustomExceptionConfig when the user fetch request fails.
 */
public class UserFetchApiException extends Exception {
    public UserFetchApiException(String message) {
        super(message);
    }
}
