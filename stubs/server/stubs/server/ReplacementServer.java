// Replacement server (test scope) for the remote APIs the app calls: the placeholder *.example hosts
// (VPN backend, accounts, config plist) and the third-party services (IP locator, e-mail verification,
// page safety ratings, web search). JDK HttpServer, no framework. Point the app at it with the system
// property securebrowser.server (Backend.onServer keeps each URL's path and query and swaps the host),
// so it routes on the path alone. Tests: System.setProperty("securebrowser.server", ReplacementServer.start()).
// Command line: see README ("Replacement server").
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ReplacementServer {
    private static ReplacementServer running;

    private final HttpServer http;
    private final ExecutorService executor = Executors.newFixedThreadPool(8);
    private final Accounts accounts;
    private final VpnApi vpn;
    private final WebApi web;
    private final boolean log;

    private ReplacementServer(int port, Path root, boolean log) throws IOException {
        Data data = new Data(root);
        accounts = new Accounts(Long.getLong("securebrowser.server.tokenSeconds", 3600));
        vpn = new VpnApi(data, accounts);
        web = new WebApi(data);
        this.log = log;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
    }

    /** Starts the server on a free local port (once per process) and returns its base URL. */
    public static synchronized String start() throws IOException {
        if (running == null) running = new ReplacementServer(0, root(), false);
        return running.baseUrl();
    }

    public static synchronized void stop() {
        if (running == null) return;
        running.http.stop(0);
        running.executor.shutdownNow();
        running = null;
    }

    /** Test hook: every access token issued so far runs out (the next call with one answers 401). */
    public static synchronized void expireTokens() {
        running.accounts.expireTokens();
    }

    /** Test hook: bytes the device (raw hardware id) used this month. */
    public static synchronized void setTrafficUsed(String hardwareId, long bytes) {
        running.vpn.setTrafficUsed(hardwareId, bytes);
    }

    /** Test hook: the app-status answer (end_app, message); null answers from the data file again. */
    public static synchronized void setAppStatus(Boolean endApp, String message) {
        running.vpn.setAppStatus(endApp, message);
    }

    /** Runs until stopped on port args[0], else -Dsecurebrowser.server.port, else 8089; data files under the current folder. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("securebrowser.server.port", 8089);
        ReplacementServer server = new ReplacementServer(port, root(), true);
        System.out.println("Replacement server at " + server.baseUrl()
                + " - run the app with -Dsecurebrowser.server=" + server.baseUrl());
    }

    private String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    private static Path root() {
        return Path.of(System.getProperty("securebrowser.server.root", System.getProperty("user.dir"))).toAbsolutePath();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        Call call = null;
        try {
            call = new Call(exchange);
            reply = accounts.expired(call.bearer) && !call.path.equals("/oauth/token")
                    ? Reply.error(401, "The access token has expired.", "token_expired")
                    : route(call);
        } catch (RuntimeException e) {
            reply = Reply.error(500, "Server error: " + e, "server_error");
        }
        if (log) System.out.println((call == null ? "?" : call.method + " " + exchange.getRequestURI()) + " -> " + reply.status);
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(Call c) {
        String p = c.path;
        String m = c.method;
        if (p.equals("/oauth/token")) return m.equals("POST") ? accounts.token(c) : notAllowed(m);
        if (p.endsWith(".plist")) return m.equals("GET") ? web.plist(p.substring(p.lastIndexOf('/') + 1)) : notAllowed(m);
        if (p.equals("/json") || p.startsWith("/json/")) return m.equals("GET") ? web.ipLocation(c, rest(p, "/json")) : notAllowed(m);
        if (p.equals("/v4/single/check")) return m.equals("POST") ? web.checkEmail(c) : notAllowed(m);
        if (p.equals("/api/v1/validate")) return m.equals("POST") ? web.validate(c) : notAllowed(m);
        if (p.equals("/bing/v5.0/search")) return m.equals("GET") ? web.search(c) : notAllowed(m);
        if (p.equals("/licenses")) return m.equals("GET") ? accounts.licenses(c) : notAllowed(m);
        if (p.equals("/processWalletSubscription")) return m.equals("POST") ? vpn.processWalletSubscription(c) : notAllowed(m);
        if (p.startsWith("/vpn/v1/")) return vpnConfig(c, p.substring("/vpn/v1/".length()).split("/"));
        if (p.startsWith("/wp-json/api/v1/") || p.startsWith("/wp-json/api/v2/"))
            return backend(c, p.substring("/wp-json/api/v1/".length()).split("/"));
        return Reply.error(404, "No such endpoint: " + p, "not_found");
    }

    /** The VPN configuration host: regions, traffic/<sha1>, license/<sha1>. */
    private Reply vpnConfig(Call c, String[] s) {
        if (!c.method.equals("GET")) return notAllowed(c.method);
        if (s.length == 1 && s[0].equals("regions")) return vpn.regions(c);
        if (s.length == 2 && s[0].equals("traffic")) return vpn.traffic(c, s[1]);
        if (s.length == 2 && s[0].equals("license")) return vpn.licence(c, s[1]);
        return Reply.error(404, "No such endpoint: " + c.path, "not_found");
    }

    /** The backend under wp-json/api/v1 (v2 on staging): the same resources for both. */
    private Reply backend(Call c, String[] s) {
        String m = c.method;
        String id = s.length > 1 ? s[1] : null;
        switch (s[0]) {
            case "users":
                return m.equals("POST") && id == null ? accounts.register(c) : notAllowed(m);
            case "user":
                return m.equals("GET") ? vpn.user(c) : notAllowed(m);
            case "license":
                return m.equals("GET") ? vpn.licence(c, c.query.get("device_id")) : notAllowed(m);
            case "devices":
                if (id != null) return m.equals("GET") || m.equals("DELETE") ? notAllowed(m) : vpn.updateDevice(c, id);
                return m.equals("GET") ? vpn.listDevices(c) : m.equals("POST") ? vpn.addDevice(c) : notAllowed(m);
            case "subscription":
                if (id != null) return m.equals("PUT") || m.equals("PATCH") ? vpn.updateSubscription(c, id) : notAllowed(m);
                return m.equals("GET") ? vpn.listSubscriptions(c) : m.equals("POST") ? vpn.createSubscription(c) : notAllowed(m);
            case "promos":
                if (!m.equals("GET")) return notAllowed(m);
                return id == null ? vpn.listPromos(c) : vpn.redeem(c, id);
            case "watch-contents":
                return m.equals("GET") ? vpn.watchContents(c) : notAllowed(m);
            case "social-users":
                return m.equals("GET") ? accounts.socialCheck(c) : m.equals("POST") ? accounts.socialRegister(c) : notAllowed(m);
            case "social-token":
                return m.equals("POST") ? accounts.socialToken(c) : notAllowed(m);
            default:
                // The app-status check asks for a key of its own directly under the API root.
                return s.length == 1 && m.equals("GET") ? vpn.appStatus(s[0]) : Reply.error(404, "No such endpoint: " + c.path, "not_found");
        }
    }

    private static String rest(String path, String prefix) {
        return path.length() > prefix.length() ? path.substring(prefix.length() + 1) : "";
    }

    private static Reply notAllowed(String method) {
        return Reply.error(405, "Method " + method + " is not allowed here.", "method_not_allowed");
    }
}
