package com.talretor.securebrowser.custom_exceptions;

/**
 * Non-fatal reported by CustomExceptionConfig when the subscription create request fails.
 */
public class CreateSubsApiException extends Exception {
    public CreateSubsApiException(String message) {
        super(message);
    }
}
