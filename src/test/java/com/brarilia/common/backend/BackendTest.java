package com.brarilia.common.backend;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class BackendTest {

    @After
    public void clearSetting() {
        System.clearProperty(Backend.SERVER_PROPERTY);
        Backend.selectServer(Backend.SERVER);
    }

    @Test
    public void serverSettingReplacesSchemeHostAndPortOnly() {
        System.setProperty(Backend.SERVER_PROPERTY, "http://127.0.0.1:8089/");

        assertEquals("http://127.0.0.1:8089/wp-json/api/v1/users?x=1",
                Backend.onServer("https://auth.example/wp-json/api/v1/users?x=1"));
        Backend.selectServer(Backend.STAGING);
        assertEquals("http://127.0.0.1:8089/", Backend.BACKEND_URL);
        assertEquals("bing/v5.0/search", Backend.onServer("bing/v5.0/search"));
    }

    @Test
    public void withoutSettingTheCodesOwnUrlStays() {
        Backend.selectServer(Backend.STAGING);

        assertEquals("https://staging-backend.example/", Backend.BACKEND_URL);
        assertEquals("https://config.example/a.plist", Backend.onServer("https://config.example/a.plist"));
    }
}
