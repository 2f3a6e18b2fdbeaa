package com.brarilia.common.authentication.models;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

/**
 * A subscription of an account as the account API describes it.
 */
public class Subscription implements GSONModel {
    @SerializedName("sku_id")
    private String sku_id;

    @SerializedName("status")
    private String status;

    @SerializedName("expires_at")
    private String expires_at;
}
