/*
 * Checks JsonParser's device-list parsing and error-message reading on JSON built by the device
 * helper. The context argument is passed as null, so these paths run without one.
 */
package com.talretor.securebrowser.vpn.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.talretor.securebrowser.vpn.controller.model.Device;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JsonParserTest {

    private static String device(String id, String hwid) {
        return "{\"id\":\"" + id + "\",\"type\":\"devices\",\"attributes\":{\"device_name\":\"Pixel\",\"type\":\"android\","
                + "\"device_id\":\"" + hwid + "\",\"status\":\"active\",\"ip_address\":\"10.0.0.2\","
                + "\"last_seen_date\":\"2024-01-02 10:00:00\",\"registration_date\":\"2024-01-01 09:00:00\"}}";
    }

    @Test
    public void devicesAreKeyedByTheirHardwareId() throws Exception {
        // Three devices are given, and two of them share the device_id hw-a. Because the map is
        // keyed by device_id, it ends with two entries.
        JSONObject answer = new JSONObject("{\"data\":[" + device("1", "hw-a") + "," + device("2", "hw-b") + ","
                + device("3", "hw-a") + "]}");

        HashMap<String, Device> devices = JsonParser.getInstance().parseJsonAllDevice(null, answer);

        assertEquals(2, devices.size());
        assertTrue(devices.containsKey("hw-a") && devices.containsKey("hw-b"));
    }

    @Test
    public void answerWithoutDataGivesNoDevices() throws Exception {
        // An answer without a data key gives an empty map, and the message field of the same
        // answer is read back as the error text.
        assertTrue(JsonParser.getInstance().parseJsonAllDevice(null, new JSONObject("{\"message\":\"x\"}")).isEmpty());
        assertEquals("x", JsonParser.getInstance().getMsgFromError(new JSONObject("{\"message\":\"x\"}")));
    }
}
