package com.talretor.securebrowser.custom_exceptions;

/**
 * Non-fatal reported by CustomExceptionConfig when the sign-up request fails.
 */
public class UserRegisterApiException extends Exception {
    public UserRegisterApiException(String message) {
        super(message);
    }
}
