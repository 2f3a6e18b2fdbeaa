package com.talretor.securebrowser.custom_exceptions;

/**
 * Non-fatal reported by CustomExceptionConfig when the licence request fails.
 */
public class LicenceFetchApiException extends Exception {
    public LicenceFetchApiException(String message) {
        super(message);
    }
}
