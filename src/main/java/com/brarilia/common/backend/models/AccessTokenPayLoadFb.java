/*
 * Builds a nested request body in which data carries client_id and client_secret plus an
 * attributes object, and attributes holds the token, the fb_id and a device_type fixed to
 * "android". None of the fields has @SerializedName, so with Gson the field names become the JSON
 * keys exactly as written.
 */
package com.brarilia.common.backend.models;

import com.brarilia.common.GSONModel;

public class AccessTokenPayLoadFb implements GSONModel {
    Data data;

    public AccessTokenPayLoadFb(String token, String id) {
        this.data = new Data(token, id);
    }

    class Data {
        String client_id = "YOUR_CLIENT_ID";
        String client_secret = "YOUR_CLIENT_SECRET";

        Attributes attributes;
        public Data(String token, String id) {
            this.attributes = new Attributes(token, id);
        }
    }

    class Attributes {
        String token_id = "";
        String fb_id = "";
        String device_type = "android";

        /**
         * The two setter calls can run in either order, since each only replaces its own
         * empty-string default.
         */
        public Attributes(String token_id, String fb_id) {
            this.setFBId(fb_id);
            this.setToken(token_id);
        }

        private void setFBId(String fb_id) {
            this.fb_id = fb_id;
        }

        private void setToken(String token_id) {
            this.token_id = token_id;
        }

    }
}
