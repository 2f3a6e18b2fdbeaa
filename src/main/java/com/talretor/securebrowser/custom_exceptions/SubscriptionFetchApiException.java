package com.talretor.securebrowser.custom_exceptions;

/**
 * Non-fatal reported by CustomExceptionConfig when the subscriptions request fails.
 */
public class SubscriptionFetchApiException extends Exception {
    public SubscriptionFetchApiException(String message) {
        super(message);
    }
}
