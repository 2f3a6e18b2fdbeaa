package com.brarilia.common.id.models;

import com.brarilia.common.GSONModel;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/**
 * Serialises to {"data":{"attributes":{"hardware_id":...}}}; FORMAT is kept here but the payload
 * is built as a tree instead.
 */
public class UidUpdatePayload implements GSONModel {
    private static final String FORMAT = "{\"attributes\":{\"hardware_id\":\"%s\"}}";

    @SerializedName("data")
    private JsonElement mData;

    public UidUpdatePayload(String uid) {
        // built as objects so the uid is escaped instead of spliced into raw JSON
        JsonObject attributes = new JsonObject();
        // String.valueOf turns a null uid into the text "null" rather than a JSON null.
        attributes.addProperty("hardware_id", String.valueOf(uid));
        JsonObject data = new JsonObject();
        data.add("attributes", attributes);
        mData = data;
    }
}
