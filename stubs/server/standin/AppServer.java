// Stand-in for the GasVisor app's own HTTP server (the real one can't be had) and, through
// GoogleApis, for Google's web APIs; test use only, all state in memory.
//
// Start: java -cp <test class path> standin.AppServer  (prints "READY" when listening)
//   -Dstandin.port=18080           app server on 127.0.0.1
//   -Dstandin.httpPort=80          Google stand-in over HTTP on 127.0.0.1 (0 = off)
//   -Dstandin.httpsPort=443        Google stand-in over HTTPS on 127.0.0.1 (0 = off), needs
//   -Dstandin.keystore=<file> -Dstandin.keystorePassword=<pw>   (key for dns:maps.googleapis.com)
//   -Dstandin.tokenTtl=3600        access token lifetime in seconds
// The "mail" the server would send (confirmation and password-reset links) is printed to stdout
// as "MAIL to <email>: ...". POST /_reset is a test hook: it restores the seed state.
// Operation codes sent as 409 {"code":N}: 1 a change of this object already waits for moderation
// (or you already voted), 2 fuel not found, 4 approval already decided, 5 station not found,
// 8 not allowed (your own change, or a country the server does not serve).
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static standin.Store.map;

public final class AppServer {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final ExecutorService RELAY = Executors.newCachedThreadPool();
    private static Store store;
    private static long tokenTtl;

    static final class Req {
        final HttpExchange ex;
        final String method, path;
        final List<String> seg = new ArrayList<>();
        final Map<String, List<String>> query = new LinkedHashMap<>();
        final byte[] body;

        Req(HttpExchange ex) throws Exception {
            this.ex = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath().replaceAll("/{2,}", "/");
            for (String s : path.split("/")) {
                if (!s.isEmpty()) seg.add(s);
            }
            parseForm(ex.getRequestURI().getRawQuery(), query);
            body = ex.getRequestBody().readAllBytes();
        }

        String param(String k) {
            List<String> v = query.get(k);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        String header(String k) {
            return ex.getRequestHeaders().getFirst(k);
        }

        JsonObject json() {
            try {
                JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                return e.isJsonObject() ? e.getAsJsonObject() : null;
            } catch (Exception e) {
                return null;
            }
        }
    }

    static final class Res {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Res(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    public static void main(String[] args) {
        try {
            System.setProperty("java.awt.headless", "true");
            int port = Integer.getInteger("standin.port", 18080);
            tokenTtl = Long.getLong("standin.tokenTtl", 3600L);
            store = new Store("http://localhost:" + port + "/");
            InetAddress loopback = InetAddress.getByName("127.0.0.1");
            HttpServer app = HttpServer.create(new InetSocketAddress(loopback, 0), 50);
            serve(app, false);
            front(new ServerSocket(port, 50, loopback), app.getAddress().getPort());
            int httpPort = Integer.getInteger("standin.httpPort", 80), httpsPort = Integer.getInteger("standin.httpsPort", 443);
            if (httpPort != 0) serve(HttpServer.create(new InetSocketAddress(loopback, httpPort), 50), true);
            if (httpsPort != 0) {
                String file = System.getProperty("standin.keystore");
                if (file == null) throw new IllegalStateException("HTTPS port " + httpsPort + " needs -Dstandin.keystore");
                char[] pw = System.getProperty("standin.keystorePassword", "changeit").toCharArray();
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(KeyStore.getInstance(new File(file), pw), pw);
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(kmf.getKeyManagers(), null, null);
                HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 50);
                https.setHttpsConfigurator(new HttpsConfigurator(ssl));
                serve(https, true);
            }
            System.out.println("READY");
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    private static void serve(HttpServer server, boolean google) {
        server.createContext("/", ex -> dispatch(ex, google));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /**
     * The JDK's HttpServer refuses request targets that start with "//", which EditApi sends
     * (server_url + "/api/v2/..."). This front collapses the slashes and hands each connection to
     * the HttpServer behind it, one request per connection ("Connection: close").
     */
    private static void front(ServerSocket socket, int inner) {
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket client = socket.accept();
                    RELAY.execute(() -> relay(client, inner));
                } catch (IOException e) {
                    return;
                }
            }
        }, "standin-front");
        accept.start();
    }

    private static void relay(Socket client, int inner) {
        try (Socket c = client; Socket s = new Socket(InetAddress.getByName("127.0.0.1"), inner)) {
            InputStream in = new BufferedInputStream(c.getInputStream()), back = new BufferedInputStream(s.getInputStream());
            String[] request = head(in);
            if (request[0].isEmpty()) return;
            request[0] = request[0].replaceFirst("^(\\S+ )/{2,}", "$1/");
            OutputStream up = s.getOutputStream();
            up.write(head(request));
            up.flush();
            Thread body = new Thread(() -> {
                try {
                    in.transferTo(up);
                } catch (IOException e) {
                    // the exchange is over
                }
            });
            body.setDaemon(true);
            body.start();
            OutputStream down = c.getOutputStream();
            String[] response = head(back);
            for (; response[0].matches("HTTP/\\S+ 1\\d\\d.*"); response = head(back)) {
                down.write((String.join("\r\n", response) + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            }
            down.write(head(response));
            back.transferTo(down);
        } catch (IOException e) {
            // client or server went away
        }
    }

    /** The lines of a message head, read up to the empty line. */
    private static String[] head(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b, seen = 0;
        while (seen < 4 && head.size() < 65536 && (b = in.read()) != -1) {
            head.write(b);
            seen = b == (seen % 2 == 0 ? '\r' : '\n') ? seen + 1 : b == '\r' ? 1 : 0;
        }
        return head.toString(StandardCharsets.ISO_8859_1).split("\r\n");
    }

    /**
     * The head again, with "Connection: close" in place of any Connection header. A Content-Length beside a
     * Transfer-Encoding is dropped, as an intermediary must (RFC 7230 3.3.3): ImageApi sets "chunked" itself.
     */
    private static byte[] head(String[] lines) {
        boolean chunked = String.join("\n", lines).toLowerCase(Locale.ROOT).contains("\ntransfer-encoding:");
        StringBuilder out = new StringBuilder(lines[0]).append("\r\n");
        for (int i = 1; i < lines.length; i++) {
            if (!lines[i].isEmpty() && !lines[i].regionMatches(true, 0, "connection:", 0, 11)
                    && !(chunked && lines[i].regionMatches(true, 0, "content-length:", 0, 15)))
                out.append(lines[i]).append("\r\n");
        }
        return out.append("Connection: close\r\n\r\n").toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static void dispatch(HttpExchange ex, boolean google) {
        long t0 = System.nanoTime();
        Res res;
        try {
            Req r = new Req(ex);
            if (google || r.path.startsWith("/maps/api/")) {
                res = GoogleApis.handle(r);
            } else {
                synchronized (store) {
                    res = route(r);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            res = json(500, map("error", "internal", "message", String.valueOf(e)));
        }
        int length = 0;
        try {
            byte[] body = res.body == null ? new byte[0] : res.body;
            length = body.length;
            if (res.type != null) ex.getResponseHeaders().set("Content-Type", res.type);
            res.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
            boolean noBody = body.length == 0 || "HEAD".equals(ex.getRequestMethod());
            ex.sendResponseHeaders(res.status, noBody ? -1 : body.length);
            if (!noBody) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            }
        } catch (Exception e) {
            System.out.println("write failed: " + e);
        } finally {
            ex.close();
        }
        String query = ex.getRequestURI().getRawQuery();
        System.out.printf(Locale.ROOT, "%tT %s%s %s%s -> %d %d B %d ms%n", System.currentTimeMillis(),
                google ? "[" + ex.getLocalAddress().getPort() + "] " : "", ex.getRequestMethod(),
                ex.getRequestURI().getRawPath(), query == null ? "" : "?" + query, res.status, length,
                (System.nanoTime() - t0) / 1_000_000);
        System.out.flush();
    }

    // ------------------------------------------------------------------ responses

    static Res json(int status, Object o) {
        return new Res(status, "application/json;charset=UTF-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private static Res code(int operationCode) {
        return json(409, map("code", operationCode));
    }

    private static Res error(int status, String message) {
        String name = status == 401 ? "unauthorized" : status == 404 ? "not_found" : status == 409 ? "conflict" : "bad_request";
        return json(status, map("error", name, "message", message));
    }

    private static Res page(int status, String html) {
        return new Res(status, "text/html;charset=UTF-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<title>GasVisor stand-in</title></head><body>" + html + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static Res png(byte[] bytes) {
        return new Res(200, "image/png", bytes);
    }

    // ------------------------------------------------------------------ request helpers

    /** Form/query fields, URL-decoded. */
    static void parseForm(String raw, Map<String, List<String>> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.computeIfAbsent(decode(k), x -> new ArrayList<>()).add(decode(v));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    private static Double num(JsonObject o, String key) {
        try {
            String s = str(o, key);
            return s == null || s.trim().isEmpty() ? null : Double.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static Store.Token auth(Req r) {
        String h = r.header("Authorization");
        if (h == null || !h.regionMatches(true, 0, "bearer ", 0, 7)) return null;
        Store.Token t = store.accessTokens.get(h.substring(7).trim());
        if (t != null && t.expires < System.currentTimeMillis()) {
            store.accessTokens.remove(h.substring(7).trim());
            return null;
        }
        return t;
    }

    private static Store.User userOf(Req r) {
        Store.Token t = auth(r);
        return t == null || t.device ? null : store.user(t.subject);
    }

    private static Res banned(Store.User u) {
        return store.banned(u) ? json(403, map("banEndDate", u.banEnd)) : null;
    }

    private static Map<String, Object> issueTokens(String subject, boolean device) {
        Store.Token t = new Store.Token();
        t.subject = subject;
        t.device = device;
        t.expires = System.currentTimeMillis() + tokenTtl * 1000;
        String access = store.random(16), refresh = store.random(16);
        store.accessTokens.put(access, t);
        store.refreshTokens.put(refresh, t);
        return map("access_token", access, "token_type", "bearer", "refresh_token", refresh,
                "expires_in", tokenTtl, "scope", "read write");
    }

    private static void mailConfirmation(Store.User u) {
        String token = store.random(16);
        store.confirmations.put(token, new Object[]{u.email, System.currentTimeMillis() + 86_400_000L});
        System.out.println("MAIL to " + u.email + ": " + store.baseUrl + token);
    }

    private static boolean confirm(String token) {
        Object[] c = store.confirmations.remove(token);
        Store.User u = c == null || (Long) c[1] < System.currentTimeMillis() ? null : store.user((String) c[0]);
        if (u != null) u.confirmed = true;
        return u != null;
    }

    // ------------------------------------------------------------------ routing

    private static Res route(Req r) throws Exception {
        List<String> s = r.seg;
        String first = s.isEmpty() ? "" : s.get(0), m = r.method;
        int n = s.size();
        switch (first) {
            case "":
                return page(200, "<h1>GasVisor stand-in server</h1>");
            case "done":
                return page(200, "<h1>E-mail confirmed</h1><p>You can sign in to GasVisor now.</p>");
            case "privacy":
                return page(200, "<h1>Privacy policy</h1><p>This stand-in keeps everything in memory.</p>");
            case "_reset":
                if (!m.equals("POST")) break;
                store.seed();
                System.out.println("RESET to seed state");
                return json(200, map("reset", true));
            case "security":
                return security(r, s.subList(1, n));
            case "countries":
                if (n != 1 || !m.equals("GET")) break;
                if (auth(r) == null) return error(401, "device token required");
                List<Object> list = new ArrayList<>();
                for (String code : Store.COUNTRIES) list.add(map("code", code, "count", store.stationCount(code)));
                return json(200, list);
            case "download":
                if (n != 2 || !m.equals("GET")) break;
                if (auth(r) == null) return error(401, "device token required");
                String code = s.get(1).toUpperCase(Locale.ROOT);
                if (!Arrays.asList(Store.COUNTRIES).contains(code)) return error(404, "no data for " + s.get(1));
                Res zip = new Res(200, "application/zip", CountryFile.zip(store, code));
                zip.headers.put("Content-Disposition", "attachment; filename=\"" + code + ".zip\"");
                return zip;
            case "brands":
            case "gobjects":
                if (!m.equals("GET") || n < 2) break;
                if (auth(r) == null) return error(401, "token required");
                return updates(r, first, s.subList(1, n));
            case "comments":
                return comments(r, n);
            case "api":
                if (n >= 4 && s.get(1).equals("v2") && s.get(2).equals("approvals") && m.equals("POST")) {
                    Store.User u = userOf(r);
                    if (u == null) return error(401, "user token required");
                    Res ban = banned(u);
                    if (ban != null) return ban;
                    if (n == 4 && s.get(3).equals("items")) return editItems(r, u);
                    if (n == 4 && s.get(3).equals("gobjects")) return editStation(r, u);
                    if (n == 5 && (s.get(4).equals("approve") || s.get(4).equals("reject")))
                        return vote(u, s.get(3), s.get(4).equals("approve"));
                }
                break;
            case "images":
                return images(r, s);
            default:
                if (n == 1 && m.equals("GET") && store.confirmations.containsKey(first)) {
                    // the confirmation link opened in a browser: confirm, then show the "done" page
                    confirm(first);
                    Res done = new Res(302, null, null);
                    done.headers.put("Location", "/done");
                    return done;
                }
        }
        return error(404, "no such resource: " + m + " " + r.path);
    }

    private static Res security(Req r, List<String> s) {
        String path = String.join("/", s), m = r.method;
        JsonObject body = r.json();
        if (m.equals("POST") && path.equals("devices")) {
            String id = str(body, "deviceId");
            if (blank(id)) return error(400, "deviceId required");
            String[] old = store.devices.get(id);
            String key = store.random(16);
            store.devices.put(id, new String[]{key, old == null ? null : old[1]});
            return json(200, map("device", map("deviceId", id, "securityKey", key)));
        }
        if (m.equals("POST") && path.equals("oauth/token")) return token(r);
        if (m.equals("POST") && path.equals("users")) {
            String email = str(body, "username") != null ? str(body, "username") : str(body, "email");
            String password = str(body, "password");
            if (blank(email) || !email.contains("@") || blank(password)) return error(400, "username and password required");
            if (store.user(email) != null) return error(409, "user exists");
            Store.User u = new Store.User();
            u.email = email.trim();
            store.setPassword(u, password);
            profile(u, body);
            if (u.rank == null) u.rank = "junior";
            u.deviceId = r.header("deviceId");
            store.users.put(u.email.toLowerCase(Locale.ROOT), u);
            mailConfirmation(u);
            return json(200, Store.personJson(u));
        }
        if (m.equals("POST") && path.equals("password/reset")) {
            Store.User u = store.user(str(body, "email"));
            if (u == null) return error(404, "no such user");
            if (!u.confirmed) return json(409, map("error", "not_confirmed"));
            String token = store.random(16);
            store.resets.put(token, new Object[]{u.email, System.currentTimeMillis() + 86_400_000L});
            System.out.println("MAIL to " + u.email + ": " + store.baseUrl + "security/password/reset/" + token);
            return json(200, map());
        }
        if (m.equals("GET") && s.size() == 3 && path.startsWith("password/reset/")) {
            Object[] t = store.resets.remove(s.get(2));
            Store.User u = t == null || (Long) t[1] < System.currentTimeMillis() ? null : store.user((String) t[0]);
            if (u == null) return page(404, "<h1>Unknown or expired link</h1>");
            String password = store.random(4);
            store.setPassword(u, password);
            System.out.println("MAIL to " + u.email + ": your new GasVisor password is " + password);
            return page(200, "<h1>Password reset</h1><p>Your new password: " + password + "</p>");
        }
        if (m.equals("POST") && path.equals("confirmation/resend")) {
            Store.User u = store.user(str(body, "email"));
            if (u != null && !u.confirmed) mailConfirmation(u);
            return json(200, map());
        }
        if (m.equals("GET") && s.size() == 2 && s.get(0).equals("confirmation")) {
            return confirm(s.get(1)) ? json(200, map("confirmed", true)) : error(404, "unknown or expired token");
        }
        if (m.equals("POST") && path.equals("facebook")) {
            String fbToken = str(body, "accessToken");
            if (blank(fbToken)) return error(401, "Facebook access token required");
            String email = "fb_" + Store.sha256(fbToken).substring(0, 12) + "@facebook.example";
            if (store.user(email) == null) {
                Store.User u = new Store.User();
                u.email = email;
                u.firstName = "Facebook";
                u.lastName = "User";
                u.rank = "facebook_junior";
                u.confirmed = true;
                store.setPassword(u, store.random(16));
                store.users.put(email, u);
            }
            Map<String, Object> tokens = issueTokens(email, false);
            tokens.put("username", email);
            return json(200, tokens);
        }
        if (m.equals("POST") && path.equals("cloud/register")) {
            Store.Token t = auth(r);
            if (t == null || !t.device) return error(401, "device token required");
            if (blank(str(body, "token"))) return error(400, "token required");
            store.devices.get(t.subject)[1] = str(body, "token");
            return json(200, map("deviceId", t.subject, "registered", true));
        }
        // the calls below need a user token
        Store.User u = userOf(r);
        if (m.equals("GET") && path.equals("users/search/findByUsername")) {
            if (u == null) return error(401, "user token required");
            Store.User who = store.user(r.param("username"));
            return who == null ? error(404, "no such user") : json(200, Store.personJson(who));
        }
        if (m.equals("GET") && path.equals("users/me/trusted")) {
            return u == null ? error(401, "user token required") : json(200, map("trusted", u.trusted));
        }
        if (m.equals("PUT") && path.equals("users/me")) {
            Store.Token t = auth(r);
            if (t == null || t.device) return error(401, "user token required");
            if (u == null) return error(404, "no such user");
            if (body == null) return error(409, "data not valid");
            String email = str(body, "username") != null ? str(body, "username") : str(body, "email");
            if (email != null && !email.trim().equalsIgnoreCase(u.email)) {
                if (!email.contains("@") || store.user(email) != null) return error(409, "e-mail not valid or taken");
                store.users.remove(u.email.toLowerCase(Locale.ROOT));
                for (Store.Token x : store.accessTokens.values()) if (x.subject.equals(u.email)) x.subject = email.trim();
                u.email = email.trim();
                store.users.put(u.email.toLowerCase(Locale.ROOT), u);
            }
            if ((body.has("firstName") && blank(str(body, "firstName"))) || (body.has("lastName") && blank(str(body, "lastName"))))
                return error(409, "names must not be empty");
            profile(u, body);
            return json(200, Store.personJson(u));
        }
        if (m.equals("POST") && path.equals("password/change")) {
            if (u == null) return error(401, "user token required");
            if (!Store.checkPassword(u, str(body, "oldPassword")) || blank(str(body, "newPassword")))
                return error(409, "old password wrong or new one empty");
            store.setPassword(u, str(body, "newPassword"));
            return json(200, map());
        }
        return error(404, "no such resource: " + m + " " + r.path);
    }

    /** Copies the person fields the app sends (firstName, lastName, rank, photo) onto the user. */
    private static void profile(Store.User u, JsonObject body) {
        if (str(body, "firstName") != null) u.firstName = str(body, "firstName").trim();
        if (str(body, "lastName") != null) u.lastName = str(body, "lastName").trim();
        if (!blank(str(body, "rank"))) u.rank = str(body, "rank");
        if (str(body, "photo") != null) u.photo = str(body, "photo");
        JsonObject profile = obj(body, "personProfile");
        JsonElement images = profile == null ? null : profile.get("images");
        if (images != null && images.isJsonArray()) {
            JsonArray a = images.getAsJsonArray();
            u.photo = a.size() > 0 && a.get(0).isJsonObject() ? str(a.get(0).getAsJsonObject(), "url") : null;
        }
    }

    private static Res token(Req r) {
        Map<String, List<String>> form = new LinkedHashMap<>();
        parseForm(new String(r.body, StandardCharsets.UTF_8), form);
        String grant = first(form, "grant_type");
        if ("password".equals(grant)) {
            if (!"ITWE_MOBILE_APP".equals(first(form, "client_id"))) return json(401, map("error", "invalid_client"));
            String name = first(form, "username"), password = first(form, "password");
            String[] device = name == null ? null : store.devices.get(name);
            if (device != null && device[0].equals(password)) return json(200, issueTokens(name, true));
            Store.User u = store.user(name);
            if (u == null || !Store.checkPassword(u, password))
                return json(401, map("error", "invalid_grant", "error_description", "Bad credentials"));
            if (!u.confirmed)
                return json(400, map("error", "invalid_grant", "error_description", "User is not confirmed"));
            return json(200, issueTokens(u.email, false));
        }
        if ("refresh_token".equals(grant)) {
            Store.Token old = store.refreshTokens.remove(String.valueOf(first(form, "refresh_token")));
            boolean known = old != null && (old.device ? store.devices.containsKey(old.subject) : store.user(old.subject) != null);
            return known ? json(200, issueTokens(old.subject, old.device))
                    : json(401, map("error", "invalid_grant", "error_description", "Invalid refresh token"));
        }
        return json(400, map("error", "unsupported_grant_type"));
    }

    private static String first(Map<String, List<String>> form, String key) {
        List<String> v = form.get(key);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    // ------------------------------------------------------------------ updates

    private static long timestamp(String raw) throws ParseException {
        if (raw == null) throw new ParseException("timestamp missing", 0);
        String t = raw.trim().replace(' ', '+');
        if (t.matches("\\d+")) return Long.parseLong(t);
        for (String f : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX"}) {
            try {
                return new SimpleDateFormat(f, Locale.ROOT).parse(t).getTime();
            } catch (ParseException e) {
                // next format
            }
        }
        throw new ParseException("bad timestamp " + raw, 0);
    }

    private static Res updates(Req r, String type, List<String> s) {
        String path = String.join("/", s);
        if (path.equals("search/byCountriesAfterDate")) {
            long after;
            try {
                after = timestamp(r.param("timestamp"));
            } catch (ParseException e) {
                return error(400, e.getMessage());
            }
            List<String> countries = new ArrayList<>();
            for (String c : String.valueOf(r.param("countries")).split(",")) countries.add(c.trim().toUpperCase(Locale.ROOT));
            List<Store.Station> changed = new ArrayList<>();
            Map<String, Store.Brand> brands = new LinkedHashMap<>();
            for (Store.Station st : store.stations.values()) {
                if (!countries.contains(st.country)) continue;
                if (st.modified > after) changed.add(st);
                if (st.brand.modified > after) brands.put(st.brand.key, st.brand);
            }
            changed.sort(Comparator.comparingLong((Store.Station x) -> x.modified).thenComparingInt(x -> x.id));
            List<Object> all = new ArrayList<>();
            if (type.equals("gobjects")) {
                for (Store.Station st : changed) all.add(Store.stationJson(st, null));
            } else {
                for (Store.Brand b : brands.values()) all.add(Store.brandJson(b));
            }
            int size = Math.max(1, intParam(r, "size", 20)), page = Math.max(0, intParam(r, "page", 0));
            List<Object> slice = all.subList(Math.min(all.size(), page * size), Math.min(all.size(), (page + 1) * size));
            return json(200, map("_embedded", map(type.equals("gobjects") ? "geoObjects" : "brands", slice),
                    "page", map("size", size, "totalElements", all.size(), "totalPages", (all.size() + size - 1) / size,
                            "number", page)));
        }
        if (type.equals("brands") && path.equals("search/byKeys")) {
            List<Object> list = new ArrayList<>();
            for (String key : r.query.getOrDefault("ids", List.of())) {
                Store.Brand b = store.brands.get(key);
                if (b != null) list.add(Store.brandJson(b));
            }
            return json(200, list);
        }
        if (type.equals("gobjects") && s.size() == 1) {
            Store.Station st = store.stations.get(s.get(0));
            return st == null ? error(404, "no such station") : json(200, Store.stationJson(st, null));
        }
        return error(404, "no such resource: " + r.path);
    }

    private static int intParam(Req r, String name, int dflt) {
        try {
            return r.param(name) == null ? dflt : Integer.parseInt(r.param(name).trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    // ------------------------------------------------------------------ comments

    private static Res comments(Req r, int n) {
        if (r.method.equals("GET") && n == 3 && r.seg.get(1).equals("search") && r.seg.get(2).equals("geoObjectId")) {
            String key = r.param("geoObjectId");
            List<Store.Comment> found = new ArrayList<>();
            for (Store.Comment c : store.comments) if (c.key.equals(key)) found.add(c);
            found.sort(Comparator.comparingLong((Store.Comment c) -> c.date)); // oldest first; CommentsAdapter reverses
            List<Object> list = new ArrayList<>();
            for (Store.Comment c : found) list.add(Store.commentJson(c));
            return json(200, map("_embedded", map("comments", list)));
        }
        if (r.method.equals("POST") && n == 1) {
            Store.User u = userOf(r);
            if (u == null) return error(401, "user token required");
            Res ban = banned(u);
            if (ban != null) return ban;
            JsonObject body = r.json();
            Double rating = num(body, "rating");
            if (blank(str(body, "content")) || blank(str(body, "geoObjectId"))) return error(400, "content and geoObjectId required");
            if (rating == null && body.has("rating") || rating != null && (rating < 0 || rating > 5))
                return error(400, "rating must be 0..5");
            Store.Station st = store.stations.get(str(body, "geoObjectId"));
            if (st == null || st.deleted) return error(404, "no such station");
            Store.Comment c = new Store.Comment();
            c.key = st.key;
            c.content = str(body, "content").trim();
            c.rating = rating == null ? 0 : rating;
            c.author = u.email;
            c.fullname = (blank(u.firstName) ? "" : u.firstName + " ") + (blank(u.lastName) ? "" : u.lastName);
            c.fullname = c.fullname.trim().isEmpty() ? u.email : c.fullname.trim();
            c.fb = body.has("postedOnFacebook") && body.get("postedOnFacebook").getAsBoolean();
            c.date = store.now();
            store.comments.add(c);
            st.rating = store.rating(st.key);
            st.modified = store.now();
            return json(201, Store.commentJson(c));
        }
        return error(404, "no such resource: " + r.path);
    }

    // ------------------------------------------------------------------ approvals

    private static Store.Fuel findFuel(Store.Station s, String name, String tag) {
        for (Store.Fuel f : s.fuels) if (f.name.equalsIgnoreCase(name) && f.tag.equals(tag)) return f;
        return null;
    }

    private static String firstTag(JsonObject o) {
        JsonElement t = o == null ? null : o.get("tags");
        if (t != null && t.isJsonArray() && t.getAsJsonArray().size() > 0) return t.getAsJsonArray().get(0).getAsString();
        return str(o, "tag");
    }

    private static Res editItems(Req r, Store.User u) {
        JsonObject body = r.json();
        JsonElement list = body == null ? null : body.get("approvals");
        if (list == null || !list.isJsonArray() || list.getAsJsonArray().size() == 0) return error(400, "approvals required");
        Store.Station s = store.stations.get(str(body, "geoObjectId"));
        if (s == null || s.deleted) return code(5);
        List<Object[]> plan = new ArrayList<>();
        for (JsonElement e : list.getAsJsonArray()) {
            JsonObject change = e.isJsonObject() ? e.getAsJsonObject() : null, o = obj(change, "object");
            String action = str(change, "action"), name = str(o, "name"), tag = firstTag(o);
            Double price = num(o, "price");
            if (!Arrays.asList("add", "change", "remove").contains(action) || blank(name) || blank(tag)
                    || !action.equals("remove") && (price == null || price <= 0))
                return error(400, "each approval needs action, object.name, object.tags and a price above 0");
            Store.Fuel f = findFuel(s, name.trim(), tag);
            if (f != null && f.pending != null && !u.trusted) return code(1);
            if (f == null && action.equals("remove")) return code(2);
            if (f != null && action.equals("add")) action = "change";
            if (f == null && action.equals("change")) action = "add";
            plan.add(new Object[]{action, name.trim(), tag, price, f,
                    change.has("applyToBrand") && change.get("applyToBrand").getAsBoolean()});
        }
        List<Object> data = new ArrayList<>();
        for (Object[] p : plan) {
            Store.Fuel f = (Store.Fuel) p[4];
            if (f != null && f.pending != null) { // a trusted user's own price rejects the waiting one
                f.pending.rejectedBy.add(u.email);
                store.decide(f.pending, false);
                if (!s.fuels.contains(f)) f = null;
            }
            if (f == null) {
                f = new Store.Fuel();
                f.itemId = "item-" + store.newId();
                f.name = (String) p[1];
                f.tag = (String) p[2];
                f.price = (Double) p[3];
                f.updated = store.now();
                s.fuels.add(f);
            }
            Store.Approval a = store.newApproval((String) p[0], u.email, s, f);
            a.price = (Double) p[3];
            a.applyToBrand = (Boolean) p[5];
            f.pending = a;
            s.modified = store.now();
            if (u.trusted) {
                a.approvedBy.add(u.email);
                store.decide(a, true);
            }
            data.add(store.approvalWithObject(a));
        }
        return json(201, map("data", data));
    }

    private static Res editStation(Req r, Store.User u) {
        JsonObject body = r.json();
        JsonElement list = body == null ? null : body.get("approvals");
        if (list == null || !list.isJsonArray() || list.getAsJsonArray().size() != 1) return error(400, "one approval required");
        JsonObject change = list.getAsJsonArray().get(0).getAsJsonObject(), o = obj(change, "object");
        String action = str(change, "action");
        if ("add".equals(action)) {
            JsonObject address = obj(obj(o, "profile"), "address"), location = obj(address, "location");
            Double lat = num(location, "latitude"), lon = num(location, "longitude");
            if (lat == null || lon == null || Math.abs(lat) > 90 || Math.abs(lon) > 180)
                return error(400, "object.profile.address.location required");
            String country = blank(str(address, "country")) ? Store.nearestCountry(lat, lon)
                    : str(address, "country").trim().toUpperCase(Locale.ROOT);
            if (!Arrays.asList(Store.COUNTRIES).contains(country)) return code(8);
            for (Store.Station x : store.stations.values()) {
                if (!x.deleted && Store.haversine(lat, lon, x.lat, x.lon) < 25) return code(1);
            }
            Store.Brand brand = brand(obj(o, "brand"));
            if (brand == null) return error(400, "unknown brand id");
            Store.Station s = new Store.Station();
            s.addressId = store.newId();
            s.id = store.newId();
            s.key = "gobj-" + s.id;
            s.name = blank(str(o, "name")) ? brand.name : str(o, "name").trim();
            s.brand = brand;
            s.street = str(address, "address1");
            s.city = str(address, "city");
            s.region = str(address, "region");
            s.country = country;
            s.lat = Store.round6(lat);
            s.lon = Store.round6(lon);
            s.geoHash = Store.geoHash(s.lat, s.lon, 9);
            s.modified = store.now();
            Store.Approval a = store.newApproval("add", u.email, s, null);
            if (u.trusted) {
                a.approvedBy.add(u.email);
                a.decided = true;
            } else {
                s.trusted = false;
                s.pending = a;
            }
            store.stations.put(s.key, s);
            return json(201, map("data", List.of(store.approvalWithObject(a)), "brand", Store.brandJson(brand)));
        }
        if ("remove".equals(action)) {
            Store.Station s = store.stations.get(str(body, "geoObjectId"));
            if (s == null || s.deleted) return code(5);
            Store.Approval pending = s.pending;
            if (u.trusted) {
                if (pending != null) pending.decided = true;
                Store.Approval a = store.newApproval("remove", u.email, s, null);
                a.approvedBy.add(u.email);
                store.decide(a, true);
                return json(201, map("data", List.of(store.approvalWithObject(a))));
            }
            if (pending != null && pending.action.equals("remove")) {
                if (pending.createdBy.equalsIgnoreCase(u.email)) return code(8);
                if (pending.approvedBy.add(u.email)) s.modified = store.now();
                return code(1);
            }
            if (pending != null) {
                if (!pending.createdBy.equalsIgnoreCase(u.email)) return code(8);
                store.decide(pending, false); // withdrawing one's own station that is not approved yet
                return json(201, map("data", List.of(store.approvalWithObject(pending))));
            }
            Store.Approval a = store.newApproval("remove", u.email, s, null);
            s.pending = a;
            s.modified = store.now();
            return json(201, map("data", List.of(store.approvalWithObject(a))));
        }
        return error(400, "action must be add or remove");
    }

    /** {"id":key} names a brand; {"name","imageName"} reuses a brand of that name or makes a new one. */
    private static Store.Brand brand(JsonObject o) {
        if (!blank(str(o, "id"))) return store.brands.get(str(o, "id"));
        String name = str(o, "name");
        if (blank(name)) return store.brands.get("nobrand");
        for (Store.Brand b : store.brands.values()) if (b.name.equalsIgnoreCase(name.trim())) return b;
        Store.Brand b = new Store.Brand();
        b.id = store.newId();
        String slug = name.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        b.key = (slug.isEmpty() ? "brand" : slug) + "-" + b.id;
        b.name = name.trim();
        b.image = blank(str(o, "imageName")) ? b.key + ".png" : str(o, "imageName").trim();
        b.color = name.hashCode() & 0xFFFFFF;
        b.modified = store.now();
        store.brands.put(b.key, b);
        return b;
    }

    private static Res vote(Store.User u, String id, boolean approve) {
        Store.Approval a = store.approvals.get(id);
        if (a == null) return json(404, map("code", 404, "message", "no such approval"));
        if (a.decided) return code(4);
        if (a.station.deleted) return code(5);
        if (a.createdBy.equalsIgnoreCase(u.email)) return code(8);
        if (a.approvedBy.contains(u.email) || a.rejectedBy.contains(u.email)) return code(1);
        (approve ? a.approvedBy : a.rejectedBy).add(u.email);
        if (u.trusted) {
            store.decide(a, approve);
        } else {
            a.station.modified = store.now();
        }
        return json(200, store.approvalWithObject(a));
    }

    // ------------------------------------------------------------------ images

    private static Res images(Req r, List<String> s) {
        int n = s.size();
        if (r.method.equals("POST") && n == 1) {
            if (userOf(r) == null) return error(401, "user token required");
            Object[] part = multipartFile(r, "file");
            if (part == null) return error(400, "multipart part \"file\" required");
            String head = ((String) part[0]).toLowerCase(Locale.ROOT);
            String ext = head.contains("image/jpeg") || head.matches("(?s).*filename=\"[^\"]*\\.jpe?g\".*") ? ".jpg"
                    : head.contains("image/gif") ? ".gif" : ".png";
            String name = store.random(8) + ext;
            store.uploads.put(name, (byte[]) part[1]);
            return json(200, map("url", store.baseUrl + "images/" + name));
        }
        if (!r.method.equals("GET")) return error(404, "no such resource: " + r.path);
        if (n == 6 && s.get(1).equals("facebook") && s.get(2).equals("brand") && s.get(4).equals("rating")) {
            int color = 0x757575;
            for (Store.Brand b : store.brands.values()) {
                if (b.image.equals(s.get(3) + ".png") || b.key.equals(s.get(3))) color = b.color;
            }
            double rating;
            try {
                rating = Double.parseDouble(s.get(5));
            } catch (NumberFormatException e) {
                return error(400, "rating must be a number");
            }
            return png(CountryFile.ratingCard(color, rating));
        }
        if (n != 2) return error(404, "no such image");
        String name = s.get(1);
        byte[] upload = store.uploads.get(name);
        if (upload != null) {
            return new Res(200, name.endsWith(".jpg") ? "image/jpeg" : name.endsWith(".gif") ? "image/gif" : "image/png", upload);
        }
        for (Store.Brand b : store.brands.values()) if (b.image.equals(name)) return png(CountryFile.logo(b.color, 100));
        if (name.equals(Store.groupImage(Store.FUEL_STATION))) return png(CountryFile.logo(0x455A64, 48));
        for (String code : Store.SERVICE_CODES) {
            if (name.equals(Store.groupImage(code))) return png(CountryFile.logo(0x1565C0 ^ (code.hashCode() & 0x3F3F3F), 48));
        }
        return error(404, "no such image");
    }

    /** {part headers, bytes} of the named part of a multipart/form-data body, or null. */
    private static Object[] multipartFile(Req r, String field) {
        // the app sends its own bare "multipart/form-data" beside the one with the boundary
        List<String> types = r.ex.getRequestHeaders().get("Content-Type");
        Matcher b = types == null ? null : Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(String.join(",", types));
        if (b == null || !b.find()) return null;
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile("(?is)content-disposition:[^\r\n]*[;\\s]name=\"" + Pattern.quote(field) + "\"");
        for (String part : body.split(Pattern.quote("--" + b.group(1)))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0 || !name.matcher(part.substring(0, end)).find()) continue;
            String data = part.substring(end + 4);
            if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
            return new Object[]{part.substring(0, end), data.getBytes(StandardCharsets.ISO_8859_1)};
        }
        return null;
    }
}
