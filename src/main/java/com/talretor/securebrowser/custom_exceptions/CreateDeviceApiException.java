package com.talretor.securebrowser.custom_exceptions;

/**
 * Non-fatal reported by CustomExceptionConfig when the device create request fails.
 */
public class CreateDeviceApiException extends Exception {
    public CreateDeviceApiException(String message) {
        super(message);
    }
}
