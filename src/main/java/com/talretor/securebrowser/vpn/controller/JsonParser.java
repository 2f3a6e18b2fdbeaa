/*
 * Reads backend JSON replies about devices, errors and IP location into app values. A single
 * shared instance is reached through getInstance, and the private constructor stops other
 * instances. parseJsonAllDevice turns each element of "data" into a Device through getDevice and
 * keys the result by device id. JSON errors are caught inside each method, so callers get partial
 * results, an empty string or a fixed fallback text instead of exceptions.
 */
package com.talretor.securebrowser.vpn.controller;

import android.content.Context;
import android.text.TextUtils;

import com.talretor.securebrowser.vpn.controller.model.Device;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

    private static final String MESSAGE = "message";

    private static final String DATA = "data";
    private static final String ATTRIBUTES = "attributes";
    private static final String TYPE = "type";
    private static final String STATUS = "status";
    private static final String DEVICE_ID = "device_id";
    private static final String IP_ADDRESS = "ip_address";
    private static final String DEVICE_NAME = "device_name";
    private static final String REGISTRATION_DATE = "registration_date";
    private static final String LAST_SEEN_DATE = "last_seen_date";

    private JsonParser() {
    }

    public static JsonParser getInstance() {
        return JsonParserHolder.Instance;
    }

    public HashMap<String, Device> parseJsonAllDevice(Context context, JSONObject data) {
        HashMap<String, Device> deviceHashMap = new HashMap<>();

        try {

            JSONArray jsonArray = data.getJSONArray(DATA);
            for (int index = 0; index < jsonArray.length(); index++) {
                JSONObject deviceJson = jsonArray.getJSONObject(index);
                Device device = getDevice(deviceJson);
                if (device != null) {
                    // Keyed by the device_id attribute, not the top-level "id". A later element
                    // with the same device_id replaces the earlier one.
                    deviceHashMap.put(device.getDevice_id(), device);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return deviceHashMap;
    }

    private Device getDevice(JSONObject dataJson) {

        Device device = new Device();
        // Fields are set in order until the first missing key. The Device is still returned with
        // only the fields read so far, so callers may get partly filled devices.
        try {
            String id = dataJson.getString("id");
            device.setId(id);
            device.setType(dataJson.getString(TYPE));
            JSONObject attributes = dataJson.getJSONObject(ATTRIBUTES);

            device.setDevice_name(attributes.getString(DEVICE_NAME));
            // Overwrites the top-level "type" set above, so the attributes' type is the one kept.
            device.setType(attributes.getString(TYPE));
            device.setDevice_id(attributes.getString(DEVICE_ID));
            device.setStatus(attributes.getString(STATUS));
            device.setIp_address(attributes.getString(IP_ADDRESS));
            device.setLast_seen_date(attributes.getString(LAST_SEEN_DATE));
            device.setRegistration_date(attributes.getString(REGISTRATION_DATE));


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return device;
    }

    public String getMsgFromError(JSONObject jsonObject) {

        String message = "";

        if (jsonObject.has(MESSAGE)) {
            try {
                message = jsonObject.getString(MESSAGE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // A reply without "message" yields "" rather than null.
        return TextUtils.isEmpty(message) ? "" : message;
    }

    public String getIpAdressLocation(JSONObject data) {
        try {

            // Example: regionName "R", city "C", zip "Z", lat 1.5, lon 2.5 give "R, C Z with lat,
            // long 1.5,2.5". getString turns the numeric lat and lon into text.
            return data.getString("regionName") + ", " + data.getString("city") + " " + data.getString("zip") + " with" + " lat, " + "long" +
                    " " + data.getString("lat") + "," + data.getString("lon");
        } catch (JSONException e) {
            e.printStackTrace();
            // Any one missing field gives this fixed text instead of a partial location.
            return "unable to fetch location";
        }


    }


    private static final class JsonParserHolder {
        private static final JsonParser Instance = new JsonParser();
    }
}
