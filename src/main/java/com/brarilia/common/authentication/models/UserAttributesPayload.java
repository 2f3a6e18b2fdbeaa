package com.brarilia.common.authentication.models;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

/**
 * The attributes of a new account sent to the sign-up API.
 */
public class UserAttributesPayload implements GSONModel {
    @SerializedName("first_name")
    private String first_name;

    @SerializedName("last_name")
    private String last_name;

    @SerializedName("email")
    private String email;

    @SerializedName("password")
    private String password;

    @SerializedName("source")
    private String source;

    /** How the e-mail address was checked; null when it was not. */
    @SerializedName("email_verified")
    private String email_verified;

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /** Accounts made in this app come from "android". */
    public void setSource() {
        this.source = "android";
    }

    public void setEmail_verified(String email_verified) {
        this.email_verified = email_verified;
    }
}
