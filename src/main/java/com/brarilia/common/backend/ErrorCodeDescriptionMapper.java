package com.brarilia.common.backend;

/**
 * Maps the error codes the account server answers with to known errors.
 */
public class ErrorCodeDescriptionMapper {

    public enum Error {
        INVALID_PASSWORD(910),
        ACCOUNT_EXISTS(923),
        UNKNOWN_ERROR(-1);

        private final int code;

        Error(int code) {
            this.code = code;
        }
    }

    public static Error getError(int code) {
        for (Error error : Error.values()) {
            if (error.code == code) {
                return error;
            }
        }
        return Error.UNKNOWN_ERROR;
    }
}
