// Replacement server (test scope): reads the data files the server answers from (stubs/server/data) and
// writes dates in the server formats the app parses.
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

final class Data {
    /** Server dates ("yyyy-MM-dd HH:mm:ss", UTC), as in promotions and subscriptions. */
    static final String SERVER_DATE = "yyyy-MM-dd HH:mm:ss";
    /** Licence expiry dates. */
    static final String ISO_DATE = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    private final Path root;

    /** root is the project folder: data files are under stubs/server/data, app assets under src/main/assets. */
    Data(Path root) {
        this.root = root;
    }

    Path dataFile(String name) {
        return root.resolve("stubs/server/data").resolve(name);
    }

    Path assets() {
        return root.resolve("src/main/assets");
    }

    JsonObject object(String name) {
        return read(name).getAsJsonObject();
    }

    JsonElement read(String name) {
        try {
            return JsonParser.parseString(Files.readString(dataFile(name), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException("data file " + name, e);
        }
    }

    static String format(long millis, String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    static String now() {
        return format(System.currentTimeMillis(), SERVER_DATE);
    }

    /** Millis of a server date, or -1 when it is empty, zero ("0000-00-00 ...") or unreadable. */
    static long parse(String date) {
        if (date == null || date.isEmpty() || date.startsWith("0000")) return -1;
        for (String pattern : new String[]{SERVER_DATE, ISO_DATE}) {
            SimpleDateFormat f = new SimpleDateFormat(pattern);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            f.setLenient(false);
            try {
                return f.parse(date).getTime();
            } catch (ParseException ignored) {
                // try the next format
            }
        }
        return -1;
    }

    static String str(JsonObject o, String name) {
        return o != null && o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
    }
}
