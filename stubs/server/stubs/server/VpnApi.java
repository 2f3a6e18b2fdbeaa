// Replacement server (test scope): stands in for the VPN backend (backend.example "wp-json/api/v1|v2/..."
// and the VPN configuration host): devices, subscriptions, licence, traffic, regions, promotions and redeem
// codes, the user record, the app-status check and the watch-contents feed. Regions, plans, promotions,
// app status and watch contents come from the data files; devices, subscriptions, redemptions and traffic
// use are kept in memory. The licence is "registered" for a signed-in caller, else "unregistered": never "paid".
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Answers the VPN backend's routes from the JSON data files and from maps held in this object, so
 * devices, subscriptions, redemptions, traffic counts and anonymous first-seen times last only as
 * long as the instance and start empty. Each route finds its caller through Accounts.signedIn on
 * the bearer token. The routes that read or change those maps are synchronized on this object,
 * while regions, licence, promotion listing, watch contents and the wallet route read only data
 * files and take no lock. No traffic is measured: the used figure changes only through
 * setTrafficUsed. Promotion start and end dates are compared with the wall clock on every call.
 */
final class VpnApi {
    private static final class Device {
        final String id;
        final String hwid;
        final String registered = Data.now();
        String name = "", type = "android", status = "active", ip = "", lastSeen = Data.now(), account;

        Device(String id, String hwid) {
            this.id = id;
            this.hwid = hwid;
        }
    }

    private static final class Subscription {
        final String account;
        final JsonObject attributes = new JsonObject();

        Subscription(String account) {
            this.account = account;
        }

        String get(String name) {
            return Data.str(attributes, name);
        }
    }

    private final Data data;
    private final Accounts accounts;
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final List<Subscription> subscriptions = new ArrayList<>();
    private final Map<String, Set<String>> redemptions = new HashMap<>();
    private final Map<String, Long> trafficUsed = new HashMap<>();
    private final Map<String, String> anonymousSince = new HashMap<>();
    private JsonObject appStatus;

    VpnApi(Data data, Accounts accounts) {
        this.data = data;
        this.accounts = accounts;
    }

    // ---------------------------------------------------------------- regions, traffic, licence

    /** GET regions?locale=xx_YY&device_id=0211-<sha1>: servers of the data file, names in the caller's language. */
    Reply regions(Call c) {
        JsonObject file = data.object("regions.json");
        String[] locale = String.valueOf(c.query.get("locale")).split("_");
        JsonArray out = new JsonArray();
        for (JsonElement e : file.getAsJsonArray("regions")) {
            JsonObject r = e.getAsJsonObject();
            JsonObject names = r.getAsJsonObject("name");
            JsonObject region = new JsonObject();
            region.addProperty("id", Data.str(r, "id"));
            region.addProperty("name", names.has(locale[0]) ? Data.str(names, locale[0]) : Data.str(names, "en"));
            for (String key : new String[]{"host", "port", "protocol"}) region.addProperty(key, Data.str(r, key));
            out.add(region);
        }
        JsonObject byCountry = file.getAsJsonObject("default_by_country");
        String country = locale.length > 1 ? locale[1].toUpperCase(Locale.ROOT) : "";
        JsonObject o = new JsonObject();
        o.addProperty("default", byCountry.has(country) ? Data.str(byCountry, country) : Data.str(file, "default"));
        o.add("regions", out);
        return Reply.ok(o);
    }

    /** GET traffic/<sha1 of device id>: this month's use, the plan's limit and grace period (ms). */
    synchronized Reply traffic(Call c, String hashedId) {
        JsonObject plan = data.object("plans.json").getAsJsonObject(plan(c));
        JsonObject o = new JsonObject();
        // The counter key is the lower-cased hash plus the first seven characters of Data.now(),
        // so a hash sent in upper case finds the same count, and a count stops being found once
        // that prefix of the current time changes, reading as 0 again.
        o.addProperty("used", trafficUsed.getOrDefault(trafficKey(hashedId), 0L));
        o.addProperty("limit", plan.get("limit").getAsLong());
        o.addProperty("grace_period", plan.get("grace_period").getAsLong());
        return Reply.ok(o);
    }

    /** Test hook: bytes the device (raw hardware id) used this month. */
    synchronized void setTrafficUsed(String hwid, long bytes) {
        trafficUsed.put(trafficKey(sha1(hwid)), bytes);
    }

    /** GET license?device_id=<hwid> or license/<sha1>: the licence type of the caller. */
    Reply licence(Call c, String deviceKey) {
        if (deviceKey == null || deviceKey.isEmpty()) return Reply.error(422, "A device id is required.", "invalid_request");
        JsonObject o = new JsonObject();
        o.addProperty("type", plan(c));
        o.addProperty("device_id", deviceKey);
        return Reply.ok(o);
    }

    private String plan(Call c) {
        return accounts.signedIn(c.bearer) != null ? "registered" : "unregistered";
    }

    private static String trafficKey(String hashedId) {
        return hashedId.toLowerCase(Locale.ROOT) + "@" + Data.now().substring(0, 7);
    }

    // ---------------------------------------------------------------- devices

    /** GET devices?device_id=<hwid>: the signed-in account's devices, or this device alone. */
    synchronized Reply listDevices(Call c) {
        Accounts.Account account = accounts.signedIn(c.bearer);
        String hwid = c.query.get("device_id");
        Device self = devices.get(hwid);
        if (self != null) self.lastSeen = Data.now();
        JsonArray out = new JsonArray();
        for (Device d : devices.values())
            if (account != null ? account.email.equals(d.account) : d.hwid.equals(hwid)) out.add(item(d));
        JsonObject o = new JsonObject();
        o.add("data", out);
        return Reply.ok(o);
    }

    /** POST devices: registers the device (again) under the signed-in account. */
    synchronized Reply addDevice(Call c) {
        JsonObject a = c.attributes();
        String hwid = Data.str(a, "device_id");
        if (hwid == null || hwid.isEmpty()) return Reply.error(422, "device_id is required.", "invalid_request");
        Device d = devices.get(hwid);
        boolean created = d == null;
        if (created) {
            d = new Device(String.valueOf(devices.size() + 1), hwid);
            devices.put(hwid, d);
        }
        update(d, a);
        Accounts.Account account = accounts.signedIn(c.bearer);
        if (account != null) d.account = account.email;
        return Reply.message(created ? 201 : 200, created ? "Device registered." : "Device registration updated.", item(d));
    }

    /** PATCH devices/<hwid>: changes the fields sent. */
    synchronized Reply updateDevice(Call c, String hwid) {
        Device d = devices.get(hwid);
        if (d == null) return Reply.error(404, "No device with this id.", "not_found");
        Accounts.Account account = accounts.signedIn(c.bearer);
        if (d.account != null && (account == null || !d.account.equals(account.email)))
            return Reply.error(403, "This device belongs to another account.", "forbidden");
        update(d, c.attributes());
        return Reply.message(200, "Device updated.", item(d));
    }

    private static void update(Device d, JsonObject a) {
        if (Data.str(a, "device_name") != null) d.name = Data.str(a, "device_name");
        if (Data.str(a, "type") != null) d.type = Data.str(a, "type");
        if (Data.str(a, "status") != null) d.status = Data.str(a, "status");
        if (Data.str(a, "ip_address") != null) d.ip = Data.str(a, "ip_address");
        d.lastSeen = Data.now();
    }

    private static JsonObject item(Device d) {
        JsonObject a = new JsonObject();
        a.addProperty("device_name", d.name);
        a.addProperty("type", d.type);
        a.addProperty("device_id", d.hwid);
        a.addProperty("status", d.status);
        a.addProperty("ip_address", d.ip);
        a.addProperty("last_seen_date", d.lastSeen);
        a.addProperty("registration_date", d.registered);
        return item(d.id, "devices", a);
    }

    // ---------------------------------------------------------------- subscriptions

    /** GET subscription?status=running|cancelled[&promos=true]: the account's subscriptions of that status; with promos=true only promotions. */
    synchronized Reply listSubscriptions(Call c) {
        Accounts.Account account = accounts.signedIn(c.bearer);
        String status = c.query.getOrDefault("status", "running");
        boolean promos = "true".equals(c.query.get("promos"));
        JsonArray out = new JsonArray();
        for (Subscription s : subscriptions) {
            boolean promo = !s.get("comp_flg").isEmpty();
            if (account != null && s.account.equals(account.email) && status.equals(s.get("status")) && (!promos || promo))
                out.add(item(s.get("subscription_id"), "subscriptions", s.attributes));
        }
        if (out.size() == 0 && "cancelled".equals(status))
            return Reply.error(404, "No cancelled subscriptions.", "not_found");
        JsonObject o = new JsonObject();
        o.add("data", out);
        return Reply.ok(o);
    }

    /** POST subscription: records a running promotion (a store purchase is refused); with renewal_flg the parent is marked renewed. */
    synchronized Reply createSubscription(Call c) {
        Accounts.Account account = accounts.signedIn(c.bearer);
        if (account == null) return Reply.error(401, "Sign in to record a subscription.", "unauthorized");
        JsonObject a = c.attributes();
        for (String key : new String[]{"transaction_id", "name", "device_type", "source", "expires_at", "plan_interval"})
            if (Data.str(a, key) == null || Data.str(a, key).isEmpty())
                return Reply.error(422, key + " is required.", "invalid_request");
        // A store purchase cannot be checked with the store from here, so it is never recorded (no paid
        // licence comes from this server); a promotion is recorded only while it runs.
        String promoId = Data.str(a, "comp_flg");
        if (promoId == null || promoId.isEmpty())
            return Reply.error(402, "The purchase could not be verified; no subscription was recorded.", "payment_required");
        JsonObject promo = null;
        for (JsonObject p : promos()) if (promoId.equals(Data.str(p, "id"))) promo = p;
        if (promo == null || ended(promo.getAsJsonObject("attributes"), System.currentTimeMillis()))
            return Reply.error(403, "This promotion is not running.", "invalid_promotion");
        String id = Data.str(a, "transaction_id");
        if (find(account, id) != null) return Reply.error(409, "This subscription is already recorded.", "conflict");
        Subscription parent = null;
        if ("true".equals(Data.str(a, "renewal_flg"))) {
            parent = find(account, Data.str(a, "parent_transaction_id"));
            if (parent == null) return Reply.error(404, "The renewed subscription is not known.", "not_found");
        }
        Subscription s = new Subscription(account.email);
        s.attributes.addProperty("source", Data.str(a, "source"));
        s.attributes.addProperty("comp_flg", promoId);
        s.attributes.addProperty("device_type", Data.str(a, "device_type"));
        s.attributes.addProperty("sku_id", Data.str(a, "name"));
        s.attributes.addProperty("subscription_id", id);
        s.attributes.addProperty("parent_transaction_id", Data.str(a, "parent_transaction_id"));
        s.attributes.addProperty("plan_interval", Data.str(a, "plan_interval"));
        s.attributes.addProperty("amount", Data.str(a, "amount"));
        s.attributes.addProperty("status", "running");
        s.attributes.addProperty("expires_at", Data.str(a, "expires_at"));
        s.attributes.addProperty("created_at", Data.str(a, "created_at") != null ? Data.str(a, "created_at") : Data.now());
        s.attributes.addProperty("renewed_at", "null");
        s.attributes.addProperty("cancelled", "");
        subscriptions.add(s);
        if (parent != null) {
            parent.attributes.addProperty("status", "renewed");
            parent.attributes.addProperty("renewed_at", Data.now());
        }
        return Reply.message(201, "Subscription recorded.", item(id, "subscriptions", s.attributes));
    }

    /** PUT subscription/<id>: {"data":{"action":"cancel"}} or {"data":{"action":"renew","attributes":{renewed_at,expires_at}}}. */
    synchronized Reply updateSubscription(Call c, String id) {
        Accounts.Account account = accounts.signedIn(c.bearer);
        if (account == null) return Reply.error(401, "Sign in to change a subscription.", "unauthorized");
        Subscription s = find(account, id);
        if (s == null) return Reply.error(404, "No subscription with this id.", "not_found");
        JsonObject d = c.json().has("data") ? c.json().getAsJsonObject("data") : new JsonObject();
        String action = String.valueOf(Data.str(d, "action"));
        if (action.equals("cancel")) {
            if ("cancelled".equals(s.get("status"))) return Reply.error(409, "The subscription is already cancelled.", "conflict");
            s.attributes.addProperty("status", "cancelled");
            s.attributes.addProperty("cancelled", Data.now());
            return Reply.message(200, "Subscription cancelled.", item(id, "subscriptions", s.attributes));
        }
        if (action.equals("renew")) {
            JsonObject a = d.has("attributes") ? d.getAsJsonObject("attributes") : new JsonObject();
            if (Data.parse(Data.str(a, "expires_at")) < 0) return Reply.error(422, "expires_at is required.", "invalid_request");
            s.attributes.addProperty("status", "running");
            s.attributes.addProperty("cancelled", "");
            s.attributes.addProperty("expires_at", Data.str(a, "expires_at"));
            s.attributes.addProperty("renewed_at", Data.str(a, "renewed_at") != null ? Data.str(a, "renewed_at") : Data.now());
            return Reply.message(200, "Subscription renewed.", item(id, "subscriptions", s.attributes));
        }
        return Reply.error(422, "Unknown action: " + action, "invalid_request");
    }

    private Subscription find(Accounts.Account account, String id) {
        for (Subscription s : subscriptions)
            if (s.account.equals(account.email) && s.get("subscription_id").equals(id)) return s;
        return null;
    }

    // ---------------------------------------------------------------- promotions

    /** GET promos[?status=test]: promotions running now; test ones only in test mode. */
    Reply listPromos(Call c) {
        boolean test = "test".equals(c.query.get("status"));
        long now = System.currentTimeMillis();
        JsonArray out = new JsonArray();
        for (JsonObject p : promos()) {
            JsonObject a = p.getAsJsonObject("attributes");
            if ((test || !"test".equals(Data.str(p, "status"))) && !ended(a, now) && Data.parse(Data.str(a, "start_date")) <= now)
                out.add(item(Data.str(p, "id"), "promos", a));
        }
        JsonObject o = new JsonObject();
        o.add("data", out);
        return Reply.ok(o);
    }

    /**
     * GET promos/<code>?device_id=..: redeems a code for the device (unknown 404, expired 410, used or
     * sold out 409). With verify=false or without a device id it only looks the code (or promotion id) up.
     */
    synchronized Reply redeem(Call c, String code) {
        JsonObject promo = null;
        for (JsonObject p : promos()) {
            String redeemCode = Data.str(p.getAsJsonObject("attributes"), "redeem_code");
            boolean hasCode = redeemCode != null && !redeemCode.isEmpty() && !redeemCode.equals("0");
            if (hasCode && redeemCode.equalsIgnoreCase(code)) promo = p;
        }
        String device = c.query.get("device_id");
        boolean lookup = "false".equals(c.query.get("verify")) || device == null;
        if (promo == null && lookup)
            for (JsonObject p : promos()) if (code.equals(Data.str(p, "id"))) promo = p;
        if (promo == null) return Reply.error(404, "This code is not known.", "invalid_code");
        String id = Data.str(promo, "id");
        JsonObject a = promo.getAsJsonObject("attributes");
        JsonObject found = item(id, "promos", a);
        if (lookup) return Reply.message(200, "Promotion found.", found);
        if (ended(a, System.currentTimeMillis())) return Reply.error(410, "This code has expired.", "expired_code");
        Set<String> used = redemptions.computeIfAbsent(id, k -> new HashSet<>());
        if (used.contains(device)) return Reply.error(409, "This code was already used on this device.", "code_used");
        int max = Integer.parseInt(Data.str(a, "max_redemptions"));
        if (max > 0 && used.size() >= max) return Reply.error(409, "This code has been used up.", "code_used_up");
        used.add(device);
        return Reply.message(200, "Code redeemed.", found);
    }

    private List<JsonObject> promos() {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : data.object("promos.json").getAsJsonArray("promos")) list.add(e.getAsJsonObject());
        return list;
    }

    private static boolean ended(JsonObject a, long now) {
        long end = Data.parse(Data.str(a, "end_date"));
        return end >= 0 && end < now;
    }

    // ---------------------------------------------------------------- user, app status, watch contents

    /** GET user: the signed-in account with its device counts; without sign-in, the device's own anonymous user. */
    synchronized Reply user(Call c) {
        Accounts.Account account = accounts.signedIn(c.bearer);
        String hwid = c.query.get("device_id");
        if (account == null && hwid != null) {
            anonymousSince.putIfAbsent(hwid, Data.now());
            JsonObject o = new JsonObject();
            o.addProperty("user_registered", anonymousSince.get(hwid));
            o.addProperty("userRegisteredType", "anonymous");
            o.addProperty("source", "android");
            o.addProperty("devices_count", "1");
            o.addProperty("desktop_registered", "false");
            o.addProperty("ios_registered", "false");
            o.addProperty("android_registered", "true");
            return Reply.ok(o);
        }
        if (account == null) return Reply.error(401, "Sign in to read the account.", "unauthorized");
        int android = 0, ios = 0, desktop = 0;
        for (Device d : devices.values()) {
            if (!account.email.equals(d.account)) continue;
            if (d.type.equals("android")) android++;
            else if (d.type.equals("ios")) ios++;
            else desktop++;
        }
        JsonObject o = new JsonObject();
        o.addProperty("email", account.email);
        o.addProperty("first_name", account.firstName);
        o.addProperty("last_name", account.lastName);
        o.addProperty("user_registered", Data.format(account.registered, Data.SERVER_DATE));
        o.addProperty("userRegisteredType", account.social.containsKey("fb_id") ? "facebook"
                : account.social.containsKey("gg_id") ? "google" : "email");
        o.addProperty("source", account.source);
        o.addProperty("devices_count", String.valueOf(android + ios + desktop));
        o.addProperty("desktop_registered", String.valueOf(desktop > 0));
        o.addProperty("ios_registered", String.valueOf(ios > 0));
        o.addProperty("android_registered", String.valueOf(android > 0));
        return Reply.ok(o);
    }

    /** GET wp-json/api/v1/<app key>: whether the app is ended, and the message to show. */
    synchronized Reply appStatus(String key) {
        if (appStatus != null) return Reply.ok(appStatus);
        JsonObject file = data.object("app-status.json");
        JsonObject apps = file.getAsJsonObject("apps");
        return Reply.ok(apps.has(key) ? apps.getAsJsonObject(key) : file.getAsJsonObject("default"));
    }

    /** Test hook: the app-status answer for every key, or null to answer from the data file again. */
    synchronized void setAppStatus(Boolean endApp, String message) {
        if (endApp == null) {
            appStatus = null;
            return;
        }
        appStatus = new JsonObject();
        appStatus.addProperty("end_app", endApp);
        appStatus.addProperty("message", message);
    }

    /** GET wp-json/api/v2/watch-contents: the content feed, for signed-in callers. */
    Reply watchContents(Call c) {
        if (accounts.signedIn(c.bearer) == null) return Reply.error(401, "Sign in to watch contents.", "unauthorized");
        return Reply.ok(data.object("watch-contents.json"));
    }

    /** POST processWalletSubscription: purchases and trials cannot be verified here, so no licence is granted. */
    Reply processWalletSubscription(Call c) {
        JsonObject o = new JsonObject();
        o.addProperty("statusCode", 402);
        o.addProperty("message", "The purchase could not be verified; no licence was granted.");
        return Reply.json(402, o);
    }

    // ---------------------------------------------------------------- helpers

    private static JsonObject item(String id, String type, JsonObject attributes) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("type", type);
        o.add("attributes", attributes);
        return o;
    }

    static String sha1(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
