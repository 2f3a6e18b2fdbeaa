package com.brarilia.common.authentication;

import com.brarilia.common.authentication.models.RefreshTokenResponse;

/**
 * Told the result of a token refresh.
 */
public interface RefreshTokenLintener {
    void onRefershSuccess(RefreshTokenResponse refreshTokenResponse);

    /**
     * @param errorCode    the HTTP status, or -1 when no answer came
     * @param errorMessage the error text
     * @param response     the answer's body ("" when none)
     */
    void onErrorResponse(int errorCode, String errorMessage, String response);
}
