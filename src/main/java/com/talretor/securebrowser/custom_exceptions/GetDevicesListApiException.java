package com.talretor.securebrowser.custom_exceptions;

/**
 * Non-fatal reported by CustomExceptionConfig when the devices list request fails.
 */
public class GetDevicesListApiException extends Exception {
    public GetDevicesListApiException(String message) {
        super(message);
    }
}
