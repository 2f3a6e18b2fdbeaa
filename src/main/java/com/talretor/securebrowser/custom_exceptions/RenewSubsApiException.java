package com.talretor.securebrowser.custom_exceptions;

/**
 * Non-fatal reported by CustomExceptionConfig when the subscription renewal request fails.
 */
public class RenewSubsApiException extends Exception {
    public RenewSubsApiException(String message) {
        super(message);
    }
}
