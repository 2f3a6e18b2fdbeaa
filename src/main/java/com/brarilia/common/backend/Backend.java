package com.brarilia.common.backend;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The backend the library talks to. {@link #BACKEND_URL} (ends with "/") is chosen by {@link #selectServer(String)};
 * every base URL goes through {@link #onServer(String)}, which points it at the server named by the system property
 * {@code securebrowser.server} (scheme://host[:port] replaced, path and query kept) when that property is set.
 */
public class Backend {
    public static final String SERVER_PROPERTY = "securebrowser.server";
    public static final String SERVER = "SERVER";
    public static final String STAGING = "STAGING";

    private static final String SERVER_URL = "https://backend.example/";
    private static final String STAGING_URL = "https://staging-backend.example/";
    private static final Pattern ORIGIN = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*://[^/?#]*");

    public static String BACKEND_URL = onServer(SERVER_URL);

    public static void selectServer(String server) {
        BACKEND_URL = onServer(STAGING.equals(server) ? STAGING_URL : SERVER_URL);
    }

    public static String onServer(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (url == null || server == null || server.trim().isEmpty()) {
            return url;
        }
        Matcher origin = ORIGIN.matcher(url);
        if (!origin.find()) {
            return url;
        }
        server = server.trim();
        while (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        return server + url.substring(origin.end());
    }
}
