/*
 * Stand-in for the game's servers (announcement, login, SSO, OAuth token, web pages, bank, data collection,
 * push poll, customer service, update download, account list, real-name): a plain HTTP server on this machine
 * that answers from its own small state (accounts, tokens, balances, chat messages) computed from each request.
 * Tests shape that state through the public methods below.
 */
package com.ralnevan.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInServer {

    public static final String CONSUMER_KEY = "standin-consumer-key";
    public static final String CONSUMER_SECRET = "standin-consumer-secret-5e2b";
    public static final int TOKEN_LIFETIME = 3600;

    /** One account on the stand-in platform. */
    public static class Account {
        public final String userId;
        public String name;
        public String loginId;      // null for a one-click (weak) account
        public String password;
        public String ssoToken;
        public boolean realNameDone;
        public int paid;
        public int free;

        Account(String userId) {
            this.userId = userId;
        }
    }

    /** An OAuth access token handed out with a login or a token update. */
    static class OAuthToken {
        String token, secret, userId;
        long expiresAt;
    }

    /** One VC bundle of the app info. */
    public static class Sku {
        public final String sku, name;
        public final int price, amount;

        Sku(String sku, String name, int price, int amount) {
            this.sku = sku;
            this.name = name;
            this.price = price;
            this.amount = amount;
        }
    }

    private HttpServer http;
    private PushHosts pushHosts;
    private ExecutorService executor;
    private int port;
    private volatile boolean reachable = true;
    private final AtomicInteger answering = new AtomicInteger();  // requests being answered now

    // ---- state (guarded by this) ----
    final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    final Map<String, String> ssoTokens = new HashMap<String, String>();       // sso token -> user id
    final Map<String, OAuthToken> oauthTokens = new HashMap<String, OAuthToken>();
    final Map<String, String> sessions = new HashMap<String, String>();        // SP_LOGIN -> user id
    final Map<String, List<String>> deviceAccounts = new LinkedHashMap<String, List<String>>();
    final List<Sku> skus = new ArrayList<Sku>();
    final Map<String, Integer> refusedSkus = new HashMap<String, Integer>();
    final Map<String, List<String>> pushQueue = new HashMap<String, List<String>>(); // user id ("" = anyone)
    int pushTimeout = 30;              // seconds to the next poll; -1 stops the service
    final List<String> requestLog = new ArrayList<String>();
    final List<String> statistics = new ArrayList<String>();
    int nextUserId = 10001;
    int serial = 1;

    // ---- announcement / login shaping ----
    String popUpAnnouncement;          // text of a pop_up_announce, null for none
    boolean announcementEmpty;         // the announcement check answers an empty body
    boolean credentialsInfoLeftOut;    // the logins answer without their credentialsInfo
    boolean updateOffered, updateForced;
    int updateMarketFlag = 1;
    String updateVersion = "2.0";
    byte[] updateFile;
    boolean updateDamaged;             // the download's bytes do not match the announced MD5
    String allianceChannel;            // e.g. "duoku", null for none
    int resumePopFlag = 1;
    boolean welcomeInfo;
    JsonObject welcome;                // the welcome_info a test set, else one made for the account
    String nextSdkChkType;             // one-shot answer for the next login
    int realNameFlag;                  // 0 none, 1 may skip, 2 required

    final Bank bank = new Bank(this);
    final Chat chat = new Chat(this);
    final Login login = new Login(this);
    final Pages pages = new Pages(this);

    private StandInServer() {
        skus.add(new Sku("com.standin.vc60", "60 gems", 6, 60));
        skus.add(new Sku("com.standin.vc300", "300 gems", 30, 300));
        skus.add(new Sku("com.standin.vc980", "980 gems", 98, 980));
    }

    /** Starts the server on 127.0.0.1:port (18620 for the app). */
    public static StandInServer start(int port) throws IOException {
        StandInServer s = new StandInServer();
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.port = s.http.getAddress().getPort();
        s.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        s.http.setExecutor(s.executor);
        s.http.createContext("/", s::handle);
        s.http.start();
        s.pushHosts = PushHosts.start(s.port, s::handle, s.executor);
        return s;
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
            if (pushHosts != null) pushHosts.stop();
            executor.shutdownNow();
            http = null;
        }
    }

    public int getPort() { return port; }

    /** true while a request is being answered: the app waits for it. */
    public boolean isAnswering() { return answering.get() > 0; }

    /** false: every request answers 503. */
    public void setReachable(boolean reachable) { this.reachable = reachable; }

    // =============== methods tests use to shape the state ===============

    /** Creates an account with an ID (phone number or e-mail) and password; returns its user id. */
    public synchronized String createAccount(String loginId, String password) {
        Account a = newAccount();
        a.loginId = loginId;
        a.password = password;
        a.name = loginId;
        return a.userId;
    }


    /** true: the logins answer without their credentialsInfo section. */
    public synchronized void setCredentialsInfoLeftOut(boolean leftOut) { credentialsInfoLeftOut = leftOut; }

    /** true: the announcement checks answer an empty body. */
    public synchronized void setAnnouncementEmpty(boolean empty) { announcementEmpty = empty; }

    /** A pop_up_announce with this text on the next announcement checks (null: none). */
    public synchronized void setPopUpAnnouncement(String text) { popUpAnnouncement = text; }

    /** Offers an update of the given version; force: not cancelable; market: redirect to the store (market_flag 2). */
    public synchronized void setUpdate(boolean offered, boolean force, boolean market, String version) {
        updateOffered = offered;
        updateForced = force;
        updateMarketFlag = market ? 2 : 1;
        if (version != null) updateVersion = version;
        updateFile = ("stand-in update package " + updateVersion + "\n").getBytes(StandardCharsets.UTF_8);
    }

    /** true: the update download serves bytes whose MD5 is not the announced one. */
    public synchronized void setUpdateDamaged(boolean damaged) { updateDamaged = damaged; }

    /** Makes the announcement send the game to this channel's login (null: none). */
    public synchronized void setAllianceChannel(String channel) { allianceChannel = channel; }
    public synchronized void setWelcomeInfo(boolean on) { welcomeInfo = on; welcome = null; }
    /** This welcome_info (a null field as JSON null) on the logins from now on. */
    public synchronized void setWelcomeInfo(String title, String content, String buttonText) {
        welcomeInfo = true;
        welcome = obj("title", title, "content", content, "button_text", buttonText);
    }

    /** sdk_chk_type for the next login: strong_login_complete, weak_to_strong or black_list (channel login: also please_login_view). */
    public synchronized void setNextSdkChkType(String type) { nextSdkChkType = type; }

    /** Real-name flag of the app info: 0 not needed, 1 needed but may be skipped, 2 required. */
    public synchronized void setRealNameFlag(int flag) { realNameFlag = flag; }

    /** Queues a push message (the text a notice shows) for a user; null user: whoever polls next. */
    public synchronized void queuePushMessage(String userId, String message) {
        queuePushMessage(userId, 0, String.valueOf(serial), message);
    }

    /** The same with its own remote (0 whole message, 1 payload only, others dropped by the app) and pn_id. */
    public synchronized void queuePushMessage(String userId, int remote, String pnId, String message) {
        JsonObject msg = obj("remote", remote, "senderId", "pn-" + (serial++), "pn_id", pnId, "message", message,
                "payload", message);
        String key = userId == null ? "" : userId;
        List<String> q = pushQueue.get(key);
        if (q == null) pushQueue.put(key, q = new ArrayList<String>());
        q.add(msg.toString());
    }

    /** The timeout of the next poll answers: seconds to the next poll, -1 stops the app's push service. */
    public synchronized void setPushTimeout(int seconds) { pushTimeout = seconds; }

    /** Adds a message from the service side to a user's customer-service chat. */
    public void addServiceChatMessage(String userId, String text) { chat.add(userId, 1, 0, text); }
    /** Moves a user's chat so far back in time by this many seconds. */
    public void ageChatMessages(String userId, long seconds) { chat.age(userId, seconds); }

    public synchronized void creditBalance(String userId, int amount) { accounts.get(userId).paid += amount; }
    public synchronized int getBalance(String userId) { return accounts.get(userId).paid; }

    /** Approves an order for the SKU: it becomes a pending transaction the app can recover. */
    public String approvePendingOrder(String userId, String sku) { return bank.approve(userId, sku); }

    /** The comment a transaction was created with (a purchase's memo and setExtra values). */
    public String getOrderComment(String id) { return bank.comment(id); }

    /** The app identifiers of the push tokens the app has sent (e.g. "cn.ralnevan.dena_db.g12000119"). */
    public List<String> getPushTokens() { return new ArrayList<String>(bank.pushTokens); }

    /** Debits of this SKU are refused with this code (410 off, 406 intercept); 0 lifts it. */
    public synchronized void refuseSku(String sku, int code) {
        if (code == 0) refusedSkus.remove(sku);
        else refusedSkus.put(sku, code);
    }

    public synchronized List<String> getUserIds() { return new ArrayList<String>(accounts.keySet()); }
    public synchronized Account getAccount(String userId) { return accounts.get(userId); }

    /** Every request seen, as "METHOD /path?query". */
    public synchronized List<String> getRequests() { return new ArrayList<String>(requestLog); }
    public synchronized List<String> getStatistics() { return new ArrayList<String>(statistics); }
    public List<String> getChatMessages(String userId) { return chat.texts(userId); }

    // =============== dispatch ===============

    private void handle(HttpExchange ex) throws IOException {
        // no kept-alive connections: a client that reuses one the server has just closed loses a sent post
        ex.getResponseHeaders().set("Connection", "close");
        answering.incrementAndGet();
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/{2,}", "/");
            String raw = ex.getRequestURI().getRawQuery();
            synchronized (this) {
                requestLog.add(ex.getRequestMethod() + " " + path + (raw == null ? "" : "?" + raw));
            }
            if (!reachable) {
                send(ex, 503, "text/plain", "service unavailable");
                return;
            }
            Req r = new Req(ex, path);
            if (path.startsWith("/cs/")) {
                chat.handle(r);
            } else if (path.equals("/social/api")) {
                bank.handle(r);
            } else if (!login.handle(r) && !pages.handle(r)) {
                send(ex, 404, "text/plain", "no such page: " + path);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", "stand-in server error: " + e);
        } finally {
            ex.close();
            answering.decrementAndGet();
        }
    }

    // =============== shared helpers ===============

    /** One request: parameters from the query and, for a form post, the body. */
    static class Req {
        final HttpExchange ex;
        final String path;
        final Map<String, String> params = new LinkedHashMap<String, String>();
        final Map<String, String> cookies = new HashMap<String, String>();
        final byte[] body;

        Req(HttpExchange ex, String path) throws IOException {
            this.ex = ex;
            this.path = path;
            parseQuery(ex.getRequestURI().getRawQuery(), params);
            body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseQuery(new String(body, StandardCharsets.UTF_8), params);
            }
            for (String line : ex.getRequestHeaders().getOrDefault("Cookie", Collections.<String>emptyList())) {
                for (String c : line.split(";")) {
                    if (c.indexOf('=') > 0) cookies.put(c.substring(0, c.indexOf('=')).trim(), c.substring(c.indexOf('=') + 1).trim());
                }
            }
        }

        String p(String name) { return params.get(name); }

        String bodyText() { return new String(body, StandardCharsets.UTF_8); }

        String header(String name) { return ex.getRequestHeaders().getFirst(name); }
    }

    static void parseQuery(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(k), decode(v));
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s; // a stray '%' is kept as it is
        }
    }

    static void send(HttpExchange ex, int code, String type, String text) throws IOException { send(ex, code, type, text.getBytes(StandardCharsets.UTF_8)); }

    static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type + (type.startsWith("text") || type.endsWith("json") ? "; charset=utf-8" : ""));
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            OutputStream os = ex.getResponseBody();
            os.write(data);
            os.close();
        }
    }

    static void json(Req r, JsonObject o) throws IOException { send(r.ex, 200, "application/json", o.toString()); }

    static void redirect(Req r, String location) throws IOException {
        r.ex.getResponseHeaders().set("Location", location);
        send(r.ex, 302, "text/plain", "");
    }

    // ---- accounts, tokens and the login's answer (callers hold the lock) ----

    Account newAccount() {
        Account a = new Account(String.valueOf(nextUserId++));
        a.name = "Player" + a.userId;
        a.ssoToken = Crypto.randomHex(16);
        accounts.put(a.userId, a);
        ssoTokens.put(a.ssoToken, a.userId);
        return a;
    }

    void linkDevice(Account a, String device) {
        if (device == null || device.isEmpty()) return;
        List<String> ids = deviceAccounts.get(device);
        if (ids == null) deviceAccounts.put(device, ids = new ArrayList<String>());
        if (!ids.contains(a.userId)) ids.add(a.userId);
    }

    List<String> accountsOfDevice(String device) {
        List<String> ids = deviceAccounts.get(device);
        return ids == null ? Collections.<String>emptyList() : new ArrayList<String>(ids);
    }

    OAuthToken issueOAuth(Account a) {
        OAuthToken t = new OAuthToken();
        long now = System.currentTimeMillis();
        // three parts like a signed web token: header.payload (Base64) and a random tail
        t.token = Crypto.b64url("{\"alg\":\"HS1\",\"typ\":\"standin\"}") + "."
                + Crypto.b64url("{\"user_id\":\"" + a.userId + "\",\"iat\":" + now / 1000 + ",\"exp\":" + (now / 1000 + TOKEN_LIFETIME) + "}")
                + "." + Crypto.randomHex(16);
        t.secret = Crypto.randomHex(20);
        t.userId = a.userId;
        t.expiresAt = now + TOKEN_LIFETIME * 1000L;
        oauthTokens.put(t.token, t);
        return t;
    }

    /** The account behind a live OAuth token, or null. */
    Account byOAuth(String token) {
        OAuthToken t = token == null ? null : oauthTokens.get(token);
        if (t == null || t.expiresAt < System.currentTimeMillis()) return null;
        return accounts.get(t.userId);
    }

    /** The account of the request: SP_LOGIN session cookie, oauth_token parameter or bearer token. */
    Account userOf(Req r) {
        String auth = r.header("Authorization");
        if (auth != null && auth.startsWith("Bearer ")) {
            Account a = byOAuth(auth.substring(7).trim());
            if (a != null) return a;
        }
        Account a = byOAuth(r.p("oauth_token"));
        if (a != null) return a;
        String s = r.cookies.get("SP_LOGIN");
        String id = s == null ? null : sessions.get(s);
        return id == null ? null : accounts.get(id);
    }

    void endSessions(String userId) {
        sessions.values().removeIf(userId::equals);
        oauthTokens.values().removeIf(t -> t.userId.equals(userId));
    }

    /** A JSON object of key/value pairs (String, Number, Boolean or JsonElement values). */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : v instanceof Number ? new JsonPrimitive((Number) v)
                    : v instanceof Boolean ? new JsonPrimitive((Boolean) v) : v == null ? JsonNull.INSTANCE : new JsonPrimitive(v.toString()));
        }
        return o;
    }

    /** The app info: consumer key/secret, the VC bundle list and the real-name flag. */
    JsonObject appInfo(Account a) {
        JsonArray list = new JsonArray();
        for (Sku s : skus) {
            list.add(obj("sku", s.sku, "name", s.name, "value", s.amount, "price", s.price + ".00", "currency", "CNY",
                    "description", s.amount + " gems for " + s.price + " yuan"));
        }
        return obj("consumer_key", CONSUMER_KEY, "consumer_secret", CONSUMER_SECRET, "user_id", a.userId, "vc_bundles", list,
                "real_name", obj("required", !a.realNameDone && realNameFlag > 0, "skippable", realNameFlag != 2,
                        "url", "/_real_name?user_id=" + a.userId));
    }

    JsonObject credentialsInfo(OAuthToken t) {
        return obj("credentials", obj("token", t.token, "token_secret", t.secret, "tokenSecret", t.secret,
                "expires_in", TOKEN_LIFETIME, "expiresIn", TOKEN_LIFETIME), "user_id", t.userId);
    }

    /**
     * The answer to a login of account a: strong_login_complete with tokens and app info, or what a test asks
     * for instead (black_list, weak_to_strong). Sets the SP_LOGIN session cookie.
     */
    JsonObject loginAnswer(Req r, Account a, String device, String completeType) {
        String type = nextSdkChkType;
        nextSdkChkType = null;
        if ("black_list".equals(type)) return obj("sdk_chk_type", "black_list", "user_id", a.userId);
        if ("weak_to_strong".equals(type)) {
            return obj("sdk_chk_type", "weak_to_strong", "user_id", a.userId, "wts_url", "/_weak_to_strong?user_id=" + a.userId);
        }
        linkDevice(a, device);
        OAuthToken t = issueOAuth(a);
        String session = Crypto.randomHex(16);
        sessions.put(session, a.userId);
        r.ex.getResponseHeaders().add("Set-Cookie", "SP_LOGIN=" + session + "; Path=/");
        JsonObject o = obj("sdk_chk_type", completeType, "user_id", a.userId, "user_name", a.name, "token", a.ssoToken,
                "change_flag", a.loginId == null ? "0" : "1", "chg_flg", a.loginId == null ? 0 : 1, "isfacebook", 0,
                "resume_pop_flag", resumePopFlag, "credentialsInfo", credentialsInfo(t), "app_info", appInfo(a).toString(),
                "oauth_token", t.token, "oauth_token_secret", t.secret, "oauth_expires_in", String.valueOf(TOKEN_LIFETIME));
        if (credentialsInfoLeftOut) o.remove("credentialsInfo");
        if (welcomeInfo) {
            o.add("welcome_info", welcome != null ? welcome : obj("title", "Welcome, " + a.name, "content", "Your account " + a.userId + " is ready.",
                    "button_text", "Start"));
        }
        return o;
    }

    String baseUrl() { return "http://localhost:" + port; }
}
