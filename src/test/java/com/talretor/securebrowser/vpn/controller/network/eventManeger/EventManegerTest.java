/*
 * Stores a Response in the EventManeger singleton's cache under a URL, reads it back by the same
 * URL, and checks that a different URL finds nothing.
 */
package com.talretor.securebrowser.vpn.controller.network.eventManeger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventManegerTest {

    @Test
    public void cachedAnswerIsFoundByItsUrl() {
        EventManeger cache = EventManeger.getInstance();
        // The cache is initialised before any put or get on it.
        cache.initialisingCache(0);
        Response answer = new Response();
        answer.setResponseText("{\"used\":5,\"limit\":0}");
        cache.putValuesInCache(answer, "https://vpn-config.example/vpn/v1/traffic/ab_12", 0);

        assertEquals("{\"used\":5,\"limit\":0}",
                cache.getCacheValue("https://vpn-config.example/vpn/v1/traffic/ab_12").getResponseText());
        assertNull(cache.getCacheValue("https://vpn-config.example/vpn/v1/regions"));
    }
}
