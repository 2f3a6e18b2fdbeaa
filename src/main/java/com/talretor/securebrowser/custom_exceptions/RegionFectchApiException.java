package com.talretor.securebrowser.custom_exceptions;

/**
 * Non-fatal reported by CustomExceptionConfig when the regions request fails.
 */
public class RegionFectchApiException extends Exception {
    public RegionFectchApiException(String message) {
        super(message);
    }
}
