/*
 * A token request body for the refresh grant: the constructor sets the grant type to
 * "refresh_token" through the parent's setter, then stores the token under the JSON key
 * refresh_token.
 */
package com.brarilia.common.backend.models;

import com.google.gson.annotations.SerializedName;

public class RefreshTokenPayLoad extends BasicTokenPayload {

    @SerializedName("refresh_token")
    String refresh_token;

    public RefreshTokenPayLoad(String refresh_token) {
        setGrantype("refresh_token");
        setRefresh_token(refresh_token);
    }

    protected void setRefresh_token(String refresh_token) {
        this.refresh_token = refresh_token;
    }
}
