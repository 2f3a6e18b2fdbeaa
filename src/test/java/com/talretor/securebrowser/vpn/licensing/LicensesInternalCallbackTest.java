/*
 * Feeds LicensesInternalCallback a LicenseArray parsed by Gson and records what it passes on to a
 * LicensesCallback. The license helper builds entries whose relationships.app id names the
 * product. Each id includes the length of the expiration string: "2024-01-01T00:00:00Z" is 20
 * characters and "2025-06-30 12:00:00" is 19, giving l-AVPN020 and l-AVPN019, so the two licences
 * for one product have different ids.
 */
package com.talretor.securebrowser.vpn.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.talretor.securebrowser.vpn.licensing.models.restful.License;
import com.talretor.securebrowser.vpn.licensing.models.restful.LicenseArray;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LicensesInternalCallbackTest {

    private static String license(String app, String expiration) {
        return "{\"id\":\"l-" + app + expiration.length() + "\",\"type\":\"licenses\",\"attributes\":{\"runtime_unit\":\"months\","
                + "\"expiration_date\":\"" + expiration + "\",\"key\":\"SECRET\",\"devices_limit\":1,\"runtime\":12,"
                + "\"type\":\"paid\"},\"relationships\":{\"app\":{\"data\":{\"type\":\"apps\",\"id\":\"" + app + "\"}},"
                + "\"user\":{\"data\":{\"type\":\"users\",\"id\":\"7\"}}}}";
    }

    @Test
    public void keepsTheLatestLicenceOfEachProductWithoutItsKey() {
        // Two licences share product AVPN0 and one is AVPP0, so the expected result is one licence
        // per product with the later AVPN0 date kept.
        LicenseArray answer = new Gson().fromJson("{\"data\":[" + license("AVPN0", "2024-01-01T00:00:00Z") + ","
                + license("AVPN0", "2025-06-30 12:00:00") + "," + license("AVPP0", "2024-03-01T00:00:00Z") + "]}",
                LicenseArray.class);
        final List<License> result = new ArrayList<>();

        new LicensesInternalCallback(new LicensesCallback() {
            @Override
            public void onLicenseQuerySuccess(List<License> listOfLicenses) {
                result.addAll(listOfLicenses);
            }

            @Override
            public void onLicenseQueryError(int errorCode, String errorMsg) {
            }
        }).onResponse(answer);

        assertEquals(2, result.size());
        // The order of the two results is not relied on, so the AVPN0 licence is picked by its
        // acronym.
        License vpn = result.get(0).getProductAcronym().equals("AVPN0") ? result.get(0) : result.get(1);
        String stored = new Gson().toJson(vpn);
        // The space-separated input date comes out in the T and Z form.
        assertTrue(stored.contains("\"expiration_date\":\"2025-06-30T12:00:00Z\""));
        // The licence key is emptied in what the callback passes on.
        assertTrue(stored.contains("\"key\":\"\""));
    }

    @Test
    public void noAnswerIsAnError() {
        final int[] code = {0};
        new LicensesInternalCallback(new LicensesCallback() {
            @Override
            public void onLicenseQuerySuccess(List<License> listOfLicenses) {
            }

            @Override
            public void onLicenseQueryError(int errorCode, String errorMsg) {
                code[0] = errorCode;
            }
        }).onResponse(null);

        // A null answer is reported through onLicenseQueryError with code -1.
        assertEquals(-1, code[0]);
    }
}
