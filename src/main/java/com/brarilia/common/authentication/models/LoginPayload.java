package com.brarilia.common.authentication.models;

import com.brarilia.common.backend.models.BasicTokenPayload;
import com.google.gson.annotations.SerializedName;

/**
 * Body of an OAuth password grant: the client credentials plus the user's e-mail and password.
 */
public class LoginPayload extends BasicTokenPayload {
    @SerializedName("username")
    private final String username;

    @SerializedName("password")
    private final String password;

    public LoginPayload(String username, String password) {
        setGrantype("password");
        this.username = username;
        this.password = password;
    }
}
