// Replacement server (test scope): stands in for the sign-in and account service (the auth.example and
// backend.example "oauth/token" and "wp-json/api/v1/users" APIs, the social sign-in calls and the licences
// list). A plain stand-in: accounts, passwords and tokens live in memory; social tokens are not checked
// with Facebook or Google. Nothing here ever grants a paid licence.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

final class Accounts {
    /** Error codes the app tells apart (AuthenticationFragment.onAuthError). */
    static final int ACCOUNT_EXISTS = 923;
    static final int BAD_PASSWORD = 910;
    static final int UNKNOWN_ACCOUNT = 900;
    static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}$");
    private static final String[] SOCIAL_KEYS = {"fb_id", "gg_id"};

    static final class Account {
        final String id;
        final String email;
        final long registered = System.currentTimeMillis();
        final Map<String, String> social = new HashMap<>();
        String firstName = "", lastName = "", source = "android", emailVerified = "", salt = "", passwordHash = "";

        Account(String id, String email) {
            this.id = id;
            this.email = email;
        }
    }

    private static final class Token {
        final String email;
        long expiresAt;

        Token(String email, long expiresAt) {
            this.email = email;
            this.expiresAt = expiresAt;
        }
    }

    private final Map<String, Account> byEmail = new LinkedHashMap<>();
    private final Map<String, Token> access = new HashMap<>();
    private final Map<String, String> refresh = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final long tokenSeconds;

    Accounts(long tokenSeconds) {
        this.tokenSeconds = tokenSeconds;
    }

    /** The account of a valid, unexpired access token; null for anonymous callers ("Bearer null"). */
    synchronized Account signedIn(String bearer) {
        Token t = bearer == null ? null : access.get(bearer);
        return t != null && t.expiresAt > System.currentTimeMillis() ? byEmail.get(t.email) : null;
    }

    /** True for a token this server issued that has run out: the caller must refresh it. */
    synchronized boolean expired(String bearer) {
        Token t = bearer == null ? null : access.get(bearer);
        return t != null && t.expiresAt <= System.currentTimeMillis();
    }

    /** Test hook: every access token issued so far runs out now. */
    synchronized void expireTokens() {
        for (Token t : access.values()) t.expiresAt = System.currentTimeMillis();
    }

    synchronized Account byEmail(String email) {
        return email == null ? null : byEmail.get(email.toLowerCase());
    }

    /** POST wp-json/api/v1/users: e-mail sign-up. */
    synchronized Reply register(Call c) {
        JsonObject a = c.attributes();
        String email = Data.str(a, "email");
        String password = Data.str(a, "password");
        if (email == null || !EMAIL.matcher(email).matches())
            return Reply.error(422, "Enter a valid e-mail address.", "invalid_email");
        if (byEmail(email) != null)
            return authError(409, ACCOUNT_EXISTS, "email_exists", "An account with this e-mail address already exists.");
        if (!strongPassword(password))
            return authError(422, BAD_PASSWORD, "invalid_password",
                    "The password needs at least 8 characters with upper and lower case letters and a number.");
        Account account = create(email, a);
        setPassword(account, password);
        return Reply.message(201, "Your account has been created. Please sign in.", null);
    }

    /** POST oauth/token: password and refresh-token grants. */
    synchronized Reply token(Call c) {
        String grant = c.field("grant_type");
        if ("password".equals(grant)) {
            Account account = byEmail(c.field("username"));
            String password = c.field("password");
            if (account == null)
                return authError(401, UNKNOWN_ACCOUNT, "invalid_grant", "No account uses this e-mail address.");
            if (password == null || password.isEmpty())
                return authError(401, ACCOUNT_EXISTS, "password_required", "An account with this e-mail exists. Enter its password.");
            if (account.passwordHash.isEmpty() || !account.passwordHash.equals(hash(account.salt, password)))
                return authError(401, BAD_PASSWORD, "invalid_grant", "The password is not correct.");
            return Reply.ok(issue(account));
        }
        if ("refresh_token".equals(grant)) {
            String email = refresh.remove(String.valueOf(c.field("refresh_token")));
            if (email == null)
                return authError(401, UNKNOWN_ACCOUNT, "invalid_grant", "The refresh token is not valid.");
            return Reply.ok(issue(byEmail.get(email)));
        }
        return Reply.error(422, "Unsupported grant type: " + grant, "unsupported_grant_type");
    }

    /** GET social user check: is a Facebook/Google id linked to an account. */
    synchronized Reply socialCheck(Call c) {
        Account account = bySocial(c.query.get("type"), c.query.get("id"));
        if (account == null) return Reply.error(404, "No account is linked to this sign-in.", "not_found");
        JsonObject o = new JsonObject();
        o.addProperty("exists", true);
        o.addProperty("email", account.email);
        o.addProperty("message", "Account found.");
        return Reply.ok(o);
    }

    /** POST social access token: tokens for the account linked to the social id. */
    synchronized Reply socialToken(Call c) {
        JsonObject a = c.attributes();
        String key = socialKey(a);
        if (key == null || Data.str(a, "token_id") == null || Data.str(a, "token_id").isEmpty())
            return Reply.error(422, "A sign-in token and a Facebook or Google id are required.", "invalid_request");
        Account account = bySocial(key, Data.str(a, key));
        if (account == null) return Reply.error(404, "No account is linked to this sign-in.", "not_found");
        return Reply.ok(issue(account));
    }

    /** POST social register: creates the account or links the social id to the account with that e-mail. */
    synchronized Reply socialRegister(Call c) {
        JsonObject a = c.attributes();
        String key = socialKey(a);
        String email = Data.str(a, "email");
        if (key == null || email == null || !EMAIL.matcher(email).matches())
            return Reply.error(422, "An e-mail address and a Facebook or Google id are required.", "invalid_request");
        Account account = byEmail(email);
        boolean created = account == null;
        if (created) account = create(email, a);
        account.social.put(key, Data.str(a, key));
        JsonObject o = issue(account);
        o.addProperty("message", created ? "Your account has been created." : "Your sign-in has been linked to your account.");
        return Reply.json(created ? 201 : 200, o);
    }

    /** GET licenses?access_token=: the account's licences; a signed-in account holds a registered one only. */
    synchronized Reply licenses(Call c) {
        Account account = signedIn(c.query.get("access_token"));
        if (account == null) return Reply.error(401, "Sign in to list licences.", "unauthorized");
        JsonObject attrs = new JsonObject();
        attrs.addProperty("type", "registered");
        attrs.addProperty("runtime", 0);
        attrs.addProperty("runtime_unit", "day");
        attrs.addProperty("devices_limit", 1);
        JsonObject licence = new JsonObject();
        licence.addProperty("id", "lic-" + account.id);
        licence.addProperty("type", "licenses");
        licence.add("attributes", attrs);
        licence.add("relationships", relationships(account));
        JsonArray data = new JsonArray();
        data.add(licence);
        JsonObject o = new JsonObject();
        o.add("data", data);
        return Reply.ok(o);
    }

    private JsonObject relationships(Account account) {
        JsonObject rel = new JsonObject();
        rel.add("app", ref("apps", "AVPN0"));
        rel.add("user", ref("users", account.id));
        return rel;
    }

    private static JsonObject ref(String type, String id) {
        JsonObject data = new JsonObject();
        data.addProperty("type", type);
        data.addProperty("id", id);
        JsonObject o = new JsonObject();
        o.add("data", data);
        return o;
    }

    private Account create(String email, JsonObject a) {
        Account account = new Account(String.valueOf(byEmail.size() + 1), email.toLowerCase());
        account.firstName = valueOr(Data.str(a, "first_name"), "");
        account.lastName = valueOr(Data.str(a, "last_name"), "");
        account.source = valueOr(Data.str(a, "source"), "android");
        account.emailVerified = valueOr(Data.str(a, "email_verified"), "");
        byEmail.put(account.email, account);
        return account;
    }

    private void setPassword(Account account, String password) {
        byte[] salt = new byte[8];
        random.nextBytes(salt);
        account.salt = HexFormat.of().formatHex(salt);
        account.passwordHash = hash(account.salt, password);
    }

    private JsonObject issue(Account account) {
        String accessToken = randomToken();
        String refreshToken = randomToken();
        access.put(accessToken, new Token(account.email, System.currentTimeMillis() + tokenSeconds * 1000));
        refresh.put(refreshToken, account.email);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", accessToken);
        o.addProperty("refresh_token", refreshToken);
        o.addProperty("expires_in", tokenSeconds);
        o.addProperty("token_type", "Bearer");
        return o;
    }

    private Account bySocial(String key, String id) {
        if (key == null || id == null) return null;
        for (Account a : byEmail.values()) if (id.equals(a.social.get(key))) return a;
        return null;
    }

    private static String socialKey(JsonObject a) {
        for (String key : SOCIAL_KEYS) if (Data.str(a, key) != null && !Data.str(a, key).isEmpty()) return key;
        return null;
    }

    private static boolean strongPassword(String p) {
        return p != null && p.length() >= 8 && p.matches(".*[A-Z].*") && p.matches(".*[a-z].*") && p.matches(".*[0-9].*");
    }

    private static Reply authError(int status, int errorCode, String code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error_code", errorCode);
        o.addProperty("code", code);
        o.addProperty("message", message);
        return Reply.json(status, o);
    }

    private String randomToken() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static String hash(String salt, String password) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((salt + password).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(d);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String valueOr(String v, String fallback) {
        return v == null ? fallback : v;
    }
}
