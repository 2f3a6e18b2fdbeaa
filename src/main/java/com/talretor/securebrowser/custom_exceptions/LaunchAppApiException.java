package com.talretor.securebrowser.custom_exceptions;

/**
 * Non-fatal reported by CustomExceptionConfig when the app-status request fails.
 */
public class LaunchAppApiException extends Exception {
    public LaunchAppApiException(String message) {
        super(message);
    }
}
