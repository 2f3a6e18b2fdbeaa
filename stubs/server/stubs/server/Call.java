// Replacement server (test scope): one HTTP request as the handlers see it. Replaces nothing by itself;
// it carries what the app's remote APIs (placeholder *.example hosts) would receive.
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class Call {
    final String method;
    /** Path without the query, never ending in "/" (except the root). */
    final String path;
    final Map<String, String> query;
    final String body;
    final String bearer;
    final String remoteIp;
    final HttpExchange exchange;

    Call(HttpExchange exchange) throws IOException {
        this.exchange = exchange;
        String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        // A JDK HttpURLConnection cannot send PATCH, so a POST may name the verb it stands for.
        method = override != null ? override.toUpperCase() : exchange.getRequestMethod().toUpperCase();
        String p = exchange.getRequestURI().getRawPath();
        while (p.length() > 1 && p.endsWith("/")) p = p.substring(0, p.length() - 1);
        path = decode(p.replace("+", "%2B"));
        query = parsePairs(exchange.getRequestURI().getRawQuery());
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
        remoteIp = exchange.getRemoteAddress().getAddress().getHostAddress();
    }

    String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** The body as a JSON object, or an empty object when it is not one. */
    JsonObject json() {
        try {
            JsonElement e = JsonParser.parseString(body);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    /** Request attributes: under data.attributes, attributes, or at the top level of the JSON body. */
    JsonObject attributes() {
        JsonObject body = json();
        JsonObject d = body.has("data") && body.get("data").isJsonObject() ? body.getAsJsonObject("data") : body;
        return d.has("attributes") && d.get("attributes").isJsonObject() ? d.getAsJsonObject("attributes") : d;
    }

    /** Named value from a form-encoded or JSON body. */
    String field(String name) {
        if (body.trim().startsWith("{")) {
            JsonObject o = json();
            return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
        }
        return parsePairs(body).get(name);
    }

    static Map<String, String> parsePairs(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            map.put(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }
}
