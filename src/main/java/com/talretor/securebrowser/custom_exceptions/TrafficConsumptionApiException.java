package com.talretor.securebrowser.custom_exceptions;

/**
 * Non-fatal reported by CustomExceptionConfig when the traffic request fails.
 */
public class TrafficConsumptionApiException extends Exception {
    public TrafficConsumptionApiException(String message) {
        super(message);
    }
}
