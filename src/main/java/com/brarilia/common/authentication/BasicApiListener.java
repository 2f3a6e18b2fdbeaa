package com.brarilia.common.authentication;

import com.brarilia.common.authentication.models.BasicApiResponse;

/**
 * Told the result of an account API call such as sign-up.
 */
public interface BasicApiListener {
    void onApiSuccess(BasicApiResponse response);

    void onApiFailled(BasicApiCallback.BasicError error, String msg);
}
