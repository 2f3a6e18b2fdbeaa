/*
 * Plain JUnit tests of WebUtility's error helpers and of ErrorCodeDescriptionMapper. The Volley
 * errors are built in the test itself, with no server involved.
 */
package com.brarilia.common.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Test;

public class WebUtilityTest {

    /**
     * Wraps a status and a UTF-8 body in a NetworkResponse with notModified false, a network time
     * of 0 and no headers.
     */
    private static VolleyError answered(int status, String body) {
        return new VolleyError(new NetworkResponse(status, body.getBytes(StandardCharsets.UTF_8), false, 0,
                Collections.emptyList()));
    }

    @Test
    public void httpErrorsCarryTheirStatusInCodeAndText() {
        VolleyError notFound = answered(404, "{\"message\":\"no cancelled subscriptions\"}");

        assertEquals(404, WebUtility.getHTTPErrorCode(notFound));
        assertTrue(WebUtility.getMessage(notFound).contains("status:404"));
        // The text for the user is the body's JSON message field.
        assertEquals("no cancelled subscriptions", WebUtility.errorMessageForUser(notFound));
    }

    @Test
    public void userTextIsEmptyWhenThereIsNothingToShow() {
        // A body that is not JSON gives "", and a null error gives "" from getMessage.
        assertEquals("", WebUtility.errorMessageForUser(answered(400, "not json")));
        assertEquals("", WebUtility.getMessage(null));
        // With no network response there is no status, which reads as -1. The user text then
        // points to the network instead.
        assertEquals(-1, WebUtility.getHTTPErrorCode(new NoConnectionError()));
        assertTrue(WebUtility.errorMessageForUser(new NoConnectionError()).contains("network"));
        assertTrue(WebUtility.errorMessageForUser(answered(503, "")).contains("not available"));
    }

    @Test
    public void accountErrorCodesMapToKnownErrorsElseUnknown() {
        assertEquals(ErrorCodeDescriptionMapper.Error.ACCOUNT_EXISTS, ErrorCodeDescriptionMapper.getError(923));
        assertEquals(ErrorCodeDescriptionMapper.Error.INVALID_PASSWORD, ErrorCodeDescriptionMapper.getError(910));
        // A code outside the known ones, here 401, maps to UNKNOWN_ERROR.
        assertEquals(ErrorCodeDescriptionMapper.Error.UNKNOWN_ERROR, ErrorCodeDescriptionMapper.getError(401));
    }
}
