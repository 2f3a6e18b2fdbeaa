package com.brarilia.common.backend.models;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

/**
 * Body of a token request: client credentials and the grant type set by the subclass.
 */
public class BasicTokenPayload implements GSONModel {

    @SerializedName("client_id")
    String client_id = "YOUR_CLIENT_ID";

    @SerializedName("client_secret")
    String client_secret = "YOUR_CLIENT_SECRET";

    @SerializedName("grant_type")
    String grant_type;

    protected void setGrantype(String grantType) {
        this.grant_type = grantType;
    }
}
