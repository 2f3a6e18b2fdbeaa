package com.brarilia.common.authentication;

import com.brarilia.common.authentication.models.LoginResponse_1;
import com.brarilia.common.authentication.models.Subscription;
import com.brarilia.common.authentication.models.User;

/**
 * Told the result of a login.
 */
public interface AuthenticationListener {
    void onAuthSuccess(LoginResponse_1 loginResponse);

    void onAuthSuccess(User user, Subscription purchase);

    /**
     * @param errorCode    the server's error code (923 account exists, 910 wrong password...), else the HTTP status,
     *                     else -1 when no answer came
     * @param errorMessage the server's message, else the error text
     * @param strJson      the answer's body ("" when none)
     * @param email        the e-mail address that tried to log in
     */
    void onAuthError(int errorCode, String errorMessage, String strJson, String email);
}
