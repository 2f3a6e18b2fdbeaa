package com.talretor.securebrowser.custom_exceptions;

/**
 * Non-fatal reported by CustomExceptionConfig when the subscription update request fails.
 */
public class UpdateSubcApiException extends Exception {
    public UpdateSubcApiException(String message) {
        super(message);
    }
}
