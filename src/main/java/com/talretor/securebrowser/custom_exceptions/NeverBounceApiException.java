package com.talretor.securebrowser.custom_exceptions;

/**
 * Non-fatal reported by CustomExceptionConfig when the e-mail check request fails.
 */
public class NeverBounceApiException extends Exception {
    public NeverBounceApiException(String message) {
        super(message);
    }
}
