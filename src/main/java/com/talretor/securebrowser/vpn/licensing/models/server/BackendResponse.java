package com.talretor.securebrowser.vpn.licensing.models.server;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

/**
 * A processWalletSubscription answer; OeRequest adds the HTTP status as statusCode.
 */
public class BackendResponse implements GSONModel {
    @SerializedName("statusCode")
    private int statusCode;

    @SerializedName("message")
    private String message;

    public int getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }
}
