// Replacement server (test scope): an HTTP answer. Bodies given to the app's Volley JSON requests are
// always JSON objects, error bodies included.
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

final class Reply {
    final int status;
    final String type;
    final byte[] body;

    Reply(int status, String type, byte[] body) {
        this.status = status;
        this.type = type;
        this.body = body;
    }

    static Reply json(int status, JsonElement body) {
        return new Reply(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    static Reply ok(JsonElement body) {
        return json(200, body);
    }

    /** Error body read by the app: "message", plus a "code" when the caller tells errors apart. */
    static Reply error(int status, String message, String code) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("message", message);
        if (code != null) o.addProperty("code", code);
        return json(status, o);
    }

    static Reply message(int status, String message, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("message", message);
        if (data != null) o.add("data", data);
        return json(status, o);
    }
}
