package com.talretor.securebrowser.custom_exceptions;

/**
 * Non-fatal reported by CustomExceptionConfig when the device update request fails.
 */
public class UpdateDeviceApiException extends Exception {
    public UpdateDeviceApiException(String message) {
        super(message);
    }
}
