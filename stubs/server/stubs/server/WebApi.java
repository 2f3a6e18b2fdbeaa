// Replacement server (test scope): stands in for the outside web services the app calls: the config plist
// host (config.example; serves the same file the app ships in src/main/assets), the IP locator, the e-mail
// verification service, the page-safety rating service and the web search API. Answers come from the data
// files (ip-locations.json, email-domains.json, safety.json, search-index.json) and the scans it queues.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Answers each outside service from the data files and the app's asset folder, and no network
 * request is made. The IP locator knows only the ranges in its table. The e-mail check decides
 * from domain lists alone and contacts no mail server. The search scores local pages by word
 * matches. For a host missing from the rating list no scan runs: validate is synchronized, and
 * with the queued set and the scanned map it turns the first request into a queued answer and the
 * second into an all-clean safe verdict, which is then cached.
 */
final class WebApi {
    private final Data data;
    /** Scans of hosts not in the rating list: queued on the first request, done by the next. */
    private final Set<String> queued = new HashSet<>();
    private final Map<String, JsonObject> scanned = new HashMap<>();

    WebApi(Data data) {
        this.data = data;
    }

    /** GET .../<name>.plist: the config file of that name the app ships in its assets. */
    Reply plist(String name) {
        try (Stream<Path> files = Files.walk(data.assets())) {
            Path file = files.filter(p -> p.getFileName().toString().equals(name)).findFirst().orElse(null);
            if (file == null) return Reply.error(404, "No config file " + name, "not_found");
            return new Reply(200, "application/x-plist; charset=utf-8", Files.readAllBytes(file));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** GET json/<ip>: location of the address (the caller's when empty) from the table of ranges. */
    Reply ipLocation(Call c, String ip) {
        String address = ip == null || ip.isEmpty() ? c.remoteIp : ip;
        long value = ipv4(address);
        for (JsonElement e : data.object("ip-locations.json").getAsJsonArray("ranges")) {
            JsonObject r = e.getAsJsonObject();
            String[] cidr = Data.str(r, "cidr").split("/");
            int bits = Integer.parseInt(cidr[1]);
            long mask = bits == 0 ? 0 : (0xFFFFFFFFL << (32 - bits)) & 0xFFFFFFFFL;
            if (value >= 0 && (value & mask) == (ipv4(cidr[0]) & mask)) {
                JsonObject o = r.deepCopy();
                o.remove("cidr");
                o.addProperty("status", "success");
                o.addProperty("query", address);
                return Reply.ok(o);
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("status", "fail");
        o.addProperty("message", "address not in the table");
        o.addProperty("query", address);
        return Reply.json(404, o);
    }

    /** Value of a dotted IPv4 address (loopback IPv6 counts as 127.0.0.1), or -1. */
    private static long ipv4(String address) {
        // Only literal addresses are read, so no name is ever looked up.
        if (!address.contains(":") && !address.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")) return -1;
        try {
            InetAddress a = InetAddress.getByName(address);
            byte[] b = a.isLoopbackAddress() ? new byte[]{127, 0, 0, 1} : a.getAddress();
            if (b.length != 4) return -1;
            return ((b[0] & 0xFFL) << 24) | ((b[1] & 0xFFL) << 16) | ((b[2] & 0xFFL) << 8) | (b[3] & 0xFFL);
        } catch (UnknownHostException e) {
            return -1;
        }
    }

    /** POST v4/single/check?email=..: syntax and domain check; body {"key": api key}. */
    Reply checkEmail(Call c) {
        String key = c.field("key");
        if (key == null || key.trim().isEmpty()) return Reply.error(401, "Invalid API key", "auth_failure");
        String email = String.valueOf(c.query.get("email")).trim();
        JsonObject domains = data.object("email-domains.json");
        String result;
        if (!Accounts.EMAIL.matcher(email).matches()) {
            result = "invalid";
        } else {
            String domain = email.substring(email.indexOf('@') + 1).toLowerCase(Locale.ROOT);
            String tld = domain.substring(domain.lastIndexOf('.') + 1);
            if (listed(domains, "no_mail", domain)) result = "invalid";
            else if (listed(domains, "disposable", domain)) result = "disposable";
            else if (!listed(domains, "tlds", tld)) result = "unknown";
            else result = "valid";
        }
        JsonObject o = new JsonObject();
        o.addProperty("status", "success");
        o.addProperty("email", email);
        o.addProperty("result", result);
        return Reply.ok(o);
    }

    private static boolean listed(JsonObject lists, String list, String domain) {
        for (JsonElement e : lists.getAsJsonArray(list)) {
            String d = e.getAsString();
            if (domain.equals(d) || domain.endsWith("." + d)) return true;
        }
        return false;
    }

    /** POST api/v1/validate/ (form: url, parent, version, use_local_db): the page's safety rating. */
    synchronized Reply validate(Call c) {
        String url = c.field("url");
        String host = host(url);
        JsonObject o = new JsonObject();
        o.addProperty("url", url);
        if (host == null) {
            o.addProperty("rating", "invalid");
            o.addProperty("status", "invalid url");
            return Reply.ok(o);
        }
        JsonObject file = data.object("safety.json");
        for (JsonElement e : file.getAsJsonArray("sites")) {
            JsonObject site = e.getAsJsonObject();
            String listedHost = Data.str(site, "host");
            if (host.equals(listedHost) || host.endsWith("." + listedHost))
                return Reply.ok(result(o, Data.str(site, "rating"), site.getAsJsonObject("scans"), site));
        }
        // A request without use_local_db set to 1 drops the cached verdict, so for an unlisted
        // host the queued-then-safe pair starts again. The first such call answers queued, because
        // the host was taken out of the queued set when it was scanned, and the next call answers
        // safe.
        if (!"1".equals(c.field("use_local_db"))) scanned.remove(host);
        if (scanned.containsKey(host)) {
            JsonObject cached = scanned.get(host).deepCopy();
            cached.addProperty("url", url);
            return Reply.ok(cached);
        }
        if (queued.add(host)) {
            o.addProperty("rating", "invalid");
            o.addProperty("status", "queued");
            return Reply.ok(o);
        }
        queued.remove(host);
        JsonObject scans = new JsonObject();
        for (JsonElement s : file.getAsJsonArray("scanners")) scans.addProperty(s.getAsString(), "clean site");
        JsonObject done = result(o, "safe", scans, new JsonObject());
        scanned.put(host, done);
        return Reply.ok(done);
    }

    private static JsonObject result(JsonObject o, String rating, JsonObject scans, JsonObject site) {
        int positives = 0;
        for (Map.Entry<String, JsonElement> s : scans.entrySet()) {
            String verdict = s.getValue().getAsString();
            if (!verdict.contains("clean") && !verdict.contains("unrated")) positives++;
        }
        o.addProperty("rating", rating);
        o.addProperty("status", "ok");
        o.addProperty("positives", positives);
        o.addProperty("total", scans.size());
        o.addProperty("last_seen", Data.now());
        o.add("scans", scans);
        o.addProperty("country", site.has("country") ? Data.str(site, "country") : "");
        o.add("categories", site.has("categories") ? site.get("categories") : new JsonArray());
        return o;
    }

    private static String host(String url) {
        if (url == null || url.contains(" ")) return null;
        try {
            String host = URI.create(url.contains("://") ? url : "http://" + url).getHost();
            return host == null || !host.contains(".") ? null : host.toLowerCase(Locale.ROOT);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** GET bing/v5.0/search?q=..&$skip=..&$top=..: pages of the local index that match the query words. */
    Reply search(Call c) {
        String key = c.header("Ocp-Apim-Subscription-Key");
        if (key == null || key.trim().isEmpty()) return Reply.error(401, "Access denied: missing subscription key.", "InvalidSubscriptionKey");
        String q = c.query.get("q");
        if (q == null || q.trim().isEmpty()) return Reply.error(400, "The query is empty.", "InvalidRequest");
        String[] words = q.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+");
        JsonArray pages = data.object("search-index.json").getAsJsonArray("pages");
        List<int[]> hits = new ArrayList<>();
        for (int i = 0; i < pages.size(); i++) {
            JsonObject p = pages.get(i).getAsJsonObject();
            int score = 0;
            for (String w : words) {
                if (w.isEmpty()) continue;
                if (Data.str(p, "name").toLowerCase(Locale.ROOT).contains(w)) score += 3;
                if (Data.str(p, "snippet").toLowerCase(Locale.ROOT).contains(w)) score += 1;
                if (Data.str(p, "url").toLowerCase(Locale.ROOT).contains(w)) score += 1;
            }
            if (score > 0) hits.add(new int[]{i, score});
        }
        hits.sort(Comparator.comparingInt((int[] h) -> -h[1]).thenComparingInt(h -> h[0]));
        int skip = number(c.query.get("$skip"), 0);
        int top = Math.min(number(c.query.get("$top"), 10), 50);
        JsonArray value = new JsonArray();
        for (int i = skip; i < Math.min(hits.size(), skip + top); i++) {
            JsonObject p = pages.get(hits.get(i)[0]).getAsJsonObject();
            JsonObject v = new JsonObject();
            v.addProperty("id", "WebPages." + hits.get(i)[0]);
            v.addProperty("name", Data.str(p, "name"));
            v.addProperty("url", Data.str(p, "url"));
            v.addProperty("displayUrl", Data.str(p, "url").replaceFirst("^https?://", ""));
            v.addProperty("snippet", Data.str(p, "snippet"));
            value.add(v);
        }
        JsonObject webPages = new JsonObject();
        webPages.addProperty("totalEstimatedMatches", hits.size());
        webPages.add("value", value);
        JsonObject o = new JsonObject();
        o.addProperty("_type", "SearchResponse");
        o.add("webPages", webPages);
        return Reply.ok(o);
    }

    private static int number(String s, int fallback) {
        try {
            return s == null ? fallback : Math.max(0, Integer.parseInt(s));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
