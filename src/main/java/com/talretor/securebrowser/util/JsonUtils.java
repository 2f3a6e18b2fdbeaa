package com.talretor.securebrowser.util;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class JsonUtils {

    /** The JSON read into an object of the given class; null when it is empty or malformed. */
    public static Object convertJsonToModel(String json, Class<?> modelClass) {
        try {
            return new Gson().fromJson(json, modelClass);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }
}
