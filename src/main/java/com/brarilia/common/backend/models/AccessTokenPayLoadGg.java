/*
 * Builds the same nested body as the fb_id payload: data with client credentials and attributes
 * holding a token, a gg_id and a fixed "android" device_type.
 */
package com.brarilia.common.backend.models;

import com.brarilia.common.GSONModel;

public class AccessTokenPayLoadGg implements GSONModel {
    Data data;

    public AccessTokenPayLoadGg(String token, String id) {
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
        String gg_id = "";
        String device_type = "android";

        /**
         * Assigns the fields directly with no setters, so null arguments stay null rather than
         * falling back to the empty-string defaults.
         */
        public Attributes(String token_id, String gg_id) {
            this.token_id = token_id;
            this.gg_id = gg_id;
        }

    }
}
