package com.brarilia.common.authentication.models;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

/**
 * A known data breach that exposed the user's e-mail address: where and when.
 */
public class EmailBreach implements GSONModel {
    @SerializedName("name")
    private String name;

    @SerializedName("domain")
    private String domain;

    @SerializedName("breach_date")
    private String breachDate;
}
