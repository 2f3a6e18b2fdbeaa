package com.brarilia.common.authentication.models;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

/**
 * A plain success answer of the account API: the message to show.
 */
public class BasicApiResponse implements GSONModel {
    @SerializedName("message")
    private String message;

    public String getMessage() {
        return message;
    }
}
