/*
 * Calls the safety-report and search REST clients through Retrofit against the server that
 * AppHost.server() prepares before each test, and checks the parsed bodies.
 */
package com.talretor.securebrowser.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import com.brarilia.common.backend.Backend;
import com.talretor.securebrowser.AppHost;
import com.talretor.securebrowser.R;
import com.talretor.securebrowser.model.BingSearchResponse;
import com.talretor.securebrowser.model.SafetyResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import retrofit2.Response;
import stubs.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RestClientsTest {

    @Before
    public void pointAtReplacementServer() throws Exception {
        AppHost.server();
    }

    @After
    public void clearSetting() {
        // The server property is cleared after each test so that a value left by one test does not
        // carry into the next.
        System.clearProperty(Backend.SERVER_PROPERTY);
    }

    @Test
    public void safetyReportOfAListedSiteIsDangerous() throws Exception {
        SafetyResult result = new SafetyRestClient().getSafetyService()
                .getSafetyReport("http://malware.testing.example/download", "0", 1, 1).execute().body();

        // setAttributes derives the display fields from the parsed counts, so getColor is read
        // only after this call.
        result.setAttributes();
        assertEquals(R.color.red_1, result.getColor());
        // The positive count must lie between 1 and the total number of scans.
        assertTrue(result.getPositive() > 0 && result.getPositive() <= result.getTotal());
        assertTrue(result.getScans().has("Sentinel"));
    }

    @Test
    public void searchSendsTheKeyAsBasicAuthorization() throws Exception {
        // NO_WRAP leaves out the line terminator Base64 would otherwise append, so the value is
        // "Basic " followed by a single-line encoding of the key.
        String key = "Basic " + Base64.encodeToString("search-key".getBytes(), Base64.NO_WRAP);
        Response<BingSearchResponse> response = new BingRestClient(key).getBingService()
                .search("search-key", "bing/v5.0/search?q=phishing", 0, 12, "webpages").execute();

        assertEquals(200, response.code());
        // A 200 answer must also carry at least one web page result for the body to count as
        // parsed.
        assertTrue(response.body().webPages.value.length > 0);
    }
}
