/*
 * Stand-in for the game's servers: the announcement, login, SSO, check-status, channel login, OAuth token,
 * logout, data collection, statistics, push poll and update download endpoints the app's login flow calls.
 */
package com.ralnevan.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.ralnevan.standin.StandInServer.Account;
import com.ralnevan.standin.StandInServer.OAuthToken;
import com.ralnevan.standin.StandInServer.Req;

import static com.ralnevan.standin.StandInServer.obj;

class Login {

    /** The command url a session answer of /_sdk_chk2 is sent to (the app's session command). */
    static final String SESSION_COMMAND = "ngcommand://ralnevan/session";

    private final StandInServer s;
    private final Map<String, String> channelAccounts = new HashMap<String, String>(); // "channel:uin" -> user id
    private int announcementId = 1;

    Login(StandInServer s) { this.s = s; }

    boolean handle(Req r) throws IOException {
        synchronized (s) {
            switch (r.path) {
                case "/_check_announcement_android": announcement(r); return true;
                case "/_sdk_check_status_android": checkStatus(r); return true;
                case "/_sdk_sso_auth_android": ssoAuth(r); return true;
                case "/_oneclick_android": oneClick(r); return true;
                case "/_api_login_android": apiLogin(r); return true;
                case "/_alliance_login_android": allianceLogin(r); return true;
                case "/_sdk_auth": sdkAuth(r); return true;
                case "/_sdk_chk2": sdkChk2(r); return true;
                case "/_logout": logout(r); return true;
                case "/_data_collect":
                case "/_data_collect_android": dataCollect(r); return true;
                case "/_send_rc":
                case "/_statistic":
                    s.statistics.add(r.path + " " + r.params);
                    StandInServer.redirect(r, "/");
                    return true;
                case "/_push_polling": pushPoll(r); return true;
                case "/tools/accounts": toolsAccounts(r); return true;
                case "/tools/switch": toolsSwitch(r); return true;
                case "/tools/reset": toolsReset(r); return true;
                case "/_real_name_status": realNameStatus(r); return true;
                default:
                    if (!r.path.startsWith("/_download/")) return false;
                    download(r);
                    return true;
            }
        }
    }

    /** The `str` parameters when `sig` matches, else answers 403 and returns null. */
    private Map<String, String> signedStr(Req r) throws IOException {
        String str = Crypto.strValue(r.p("str"));
        Map<String, String> m = str == null ? null : Crypto.strParams(str);
        if (m == null || !Crypto.sigMatches(str, r.p("sig"))) {
            StandInServer.send(r.ex, 403, "application/json", "{\"error\":\"bad str or sig\"}");
            return null;
        }
        return m;
    }

    /**
     * Checks the OAuth signature when it was made with our consumer key and a token we know (or none);
     * answers 401 and returns false when it does not match.
     */
    private boolean oauthOk(Req r) throws IOException {
        return oauthOk(r, r.ex.getRequestMethod());
    }

    /** As above for a signature made for method: the login params are signed as a GET, also when a POST carries them. */
    private boolean oauthOk(Req r, String method) throws IOException {
        if (!StandInServer.CONSUMER_KEY.equals(r.p("oauth_consumer_key")) || r.p("oauth_signature") == null) return true;
        String token = r.p("oauth_token");
        String secret = "";
        if (token != null && !token.isEmpty()) {
            OAuthToken t = s.oauthTokens.get(token);
            if (t == null) return true; // a token from before this server's time: nothing to check against
            secret = t.secret;
        }
        String host = r.header("Host") == null ? "localhost:" + s.getPort() : r.header("Host");
        if (Crypto.oauthValid(method, host, r.path, r.params, StandInServer.CONSUMER_SECRET, secret)) return true;
        System.err.println("stand-in server: bad OAuth signature on " + r.path + " " + r.params);
        StandInServer.send(r.ex, 401, "application/json", "{\"error\":\"bad oauth signature\"}");
        return false;
    }

    /** The device a `str` names: its android_id, imei, mac or serial number. */
    static String device(Map<String, String> str) {
        for (String k : new String[] {"android_id", "imei", "mac", "serialno"}) {
            String v = str.get(k);
            if (v != null && !v.isEmpty() && !"unknown".equals(v)) return k + ":" + v;
        }
        return "device:" + str.get("devicename");
    }

    private void announcement(Req r) throws IOException {
        if (signedStr(r) == null) return;
        if (s.announcementEmpty) {
            StandInServer.send(r.ex, 200, "application/json", "");
            return;
        }
        boolean popUp = s.popUpAnnouncement != null, alliance = s.allianceChannel != null;
        JsonObject o = obj("sdk_chk_type", popUp ? "pop_up_announce" : "", "view_url", popUp ? "/_announce_view?id=" + (announcementId++) : "",
                "naked_flag", "0", "resume_pop_flag", s.resumePopFlag, "update", s.updateOffered ? "true" : "false",
                "force_flag", s.updateForced ? 1 : 0, "alliance_type", alliance ? "alliance" : "",
                "strong_channel", alliance ? s.allianceChannel : "", "redirect_url", alliance ? "/_alliance_login_android" : "");
        if (s.updateOffered) {
            o.add("update_infor", obj("version", s.updateVersion, "release_note", "Version " + s.updateVersion + " is available.",
                    "dl_url", s.baseUrl() + "/_download/update-" + s.updateVersion + ".apk", "md5", Crypto.md5Hex(s.updateFile),
                    "update", 1, "force_flag", s.updateForced ? 1 : 0, "market_flag", s.updateMarketFlag));
        }
        StandInServer.json(r, o);
    }

    private static JsonObject pleaseLogin() { return obj("sdk_chk_type", "please_login"); }

    /** No token on the device: a live OAuth token or session still identifies the user, else the login screen. */
    private void checkStatus(Req r) throws IOException {
        Map<String, String> str = signedStr(r);
        if (str == null || !oauthOk(r)) return;
        Account a = s.userOf(r);
        StandInServer.json(r, a == null ? pleaseLogin() : s.loginAnswer(r, a, device(str), "strong_login_complete"));
    }

    /** The stored token finds its account. */
    private void ssoAuth(Req r) throws IOException {
        Map<String, String> str = signedStr(r);
        if (str == null || !oauthOk(r)) return;
        String id = s.ssoTokens.get(str.get("token"));
        Account a = id == null ? null : s.accounts.get(id);
        StandInServer.json(r, a == null ? pleaseLogin() : s.loginAnswer(r, a, device(str), "strong_login_complete"));
    }

    /** One click: a new account for this device. */
    private void oneClick(Req r) throws IOException {
        Map<String, String> str = signedStr(r);
        if (str == null || !oauthOk(r)) return;
        Account a = s.newAccount();
        StandInServer.json(r, s.loginAnswer(r, a, device(str), "strong_login_complete"));
    }

    /** ID and password. */
    private void apiLogin(Req r) throws IOException {
        Map<String, String> str = signedStr(r);
        if (str == null || !oauthOk(r)) return;
        String id = str.get("login_id");
        String pw = str.get("login_pw");
        Account found = null;
        for (Account a : s.accounts.values()) {
            if (a.loginId != null && a.loginId.equalsIgnoreCase(id) && a.password != null && a.password.equals(pw)) found = a;
        }
        if (found == null) {
            StandInServer.json(r, obj("sdk_chk_type", "login_failed", "message", "wrong ID or password"));
            return;
        }
        StandInServer.json(r, s.loginAnswer(r, found, device(str), "strong_login_complete"));
    }

    /** The channel's login result (uin + session id) becomes a platform account. */
    private void allianceLogin(Req r) throws IOException {
        Map<String, String> str = null;
        if (r.p("str") != null && r.p("sig") != null && (str = signedStr(r)) == null) return;
        String uin = r.p("uin");
        String session = r.p("sessionid");
        if (uin == null || uin.isEmpty() || session == null || session.isEmpty() || "please_login_view".equals(s.nextSdkChkType)) {
            s.nextSdkChkType = null; // the channel's session was not accepted: the platform's login page
            StandInServer.json(r, obj("sdk_chk_type", "please_login_view", "view_url", "/_sns_login_top"));
            return;
        }
        String key = (s.allianceChannel == null ? "channel" : s.allianceChannel) + ":" + uin;
        String id = channelAccounts.get(key);
        Account a = id == null ? null : s.accounts.get(id);
        if (a == null) {
            a = s.newAccount();
            a.name = key;
            channelAccounts.put(key, a.userId);
        }
        JsonObject o = s.loginAnswer(r, a, str == null ? null : device(str), "login_complete");
        if (!"login_complete".equals(o.get("sdk_chk_type").getAsString())) o.addProperty("sdk_chk_type", "please_regist");
        StandInServer.json(r, o);
    }

    /** A new access token for the logged-in user, handed to the OAuth callback. */
    private void sdkAuth(Req r) throws IOException {
        if (!oauthOk(r)) return;
        Account a = s.userOf(r);
        if (a == null) {
            StandInServer.send(r.ex, 401, "application/json", "{\"error\":\"please_login\"}");
            return;
        }
        OAuthToken t = s.issueOAuth(a);
        String q = "oauth_token=" + t.token + "&oauth_token_secret=" + t.secret + "&oauth_expires_in=" + StandInServer.TOKEN_LIFETIME
                + "&user_id=" + a.userId + "&app_info=" + Crypto.enc(s.appInfo(a).toString());
        String callback = r.p("oauth_callback");
        if (callback == null || callback.isEmpty()) {
            StandInServer.send(r.ex, 200, "text/plain", q);
        } else {
            StandInServer.redirect(r, callback + (callback.contains("?") ? "&" : "?") + q);
        }
    }

    /** Session check on resume: a live token or session gets fresh credentials, anything else is asked to log in. */
    private void sdkChk2(Req r) throws IOException {
        if (!oauthOk(r)) return;
        Account a = s.userOf(r);
        if (a == null) {
            StandInServer.redirect(r, SESSION_COMMAND + "?please_login=1");
            return;
        }
        OAuthToken t = s.issueOAuth(a);
        StandInServer.redirect(r, SESSION_COMMAND + "?user_id=" + a.userId
                + "&credentialsInfo=" + Crypto.enc(s.credentialsInfo(t).toString())
                + "&appInfo=" + Crypto.enc(s.appInfo(a).toString())
                + "&oauth_expires_in=" + StandInServer.TOKEN_LIFETIME);
    }

    private void logout(Req r) throws IOException {
        Account a = s.userOf(r);
        if (a != null) s.endSessions(a.userId);
        r.ex.getResponseHeaders().add("Set-Cookie", "SP_LOGIN=deleted; Path=/; Max-Age=0");
        StandInServer.json(r, obj("result", a == null ? "not_logged_in" : "logged_out"));
    }

    private void dataCollect(Req r) throws IOException {
        String data = r.p("data");
        if (data == null) data = r.bodyText();
        StandInServer.json(r, obj("ex", "ok", "received", data.length()));
    }

    private void pushPoll(Req r) throws IOException {
        String id = r.p("sp_login") == null ? null : s.sessions.get(r.p("sp_login"));
        JsonArray list = new JsonArray();
        if (id != null) {
            for (String key : new String[] {id, ""}) {
                List<String> q = s.pushQueue.remove(key);
                if (q == null) continue;
                for (String m : q) list.add(obj("msg", m));
            }
        }
        StandInServer.json(r, obj("timeout", s.pushTimeout, "msglist", list.toString()));
    }

    private void download(Req r) throws IOException {
        String name = r.path.substring("/_download/".length());
        if (s.updateFile == null || !name.equals("update-" + s.updateVersion + ".apk")) {
            StandInServer.send(r.ex, 404, "text/plain", "no such file");
            return;
        }
        byte[] file = s.updateFile.clone();
        if (s.updateDamaged) file[0] ^= 1;
        StandInServer.send(r.ex, 200, "application/vnd.android.package-archive", file);
    }

    // ---- the tools screen (account list, switch, reset) and the real-name status ----

    /** The account of the SSO token inside `str`, or null. */
    private Account strAccount(Map<String, String> str) {
        String id = s.ssoTokens.get(str.get("token"));
        return id == null ? null : s.accounts.get(id);
    }

    private static JsonObject accountAnswer(Account a) { return obj("token", a.ssoToken, "user_id", a.userId, "user_name", a.name); }

    private static void error(Req r, int code, String description) throws IOException {
        StandInServer.json(r, obj("error", obj("code", code, "description", description)));
    }

    /** Every account this device has logged in with, oldest first; status 1 marks the current one. */
    private void toolsAccounts(Req r) throws IOException {
        Map<String, String> str = signedStr(r);
        if (str == null || !oauthOk(r)) return;
        Account current = strAccount(str);
        JsonArray list = new JsonArray();
        for (String id : s.accountsOfDevice(device(str))) {
            Account a = s.accounts.get(id);
            list.add(obj("lid", a.userId, "nickname", a.name, "status", a == current ? 1 : 0));
        }
        StandInServer.json(r, obj("accounts", list));
    }

    /** Switching is allowed to the accounts this device has logged in with. */
    private void toolsSwitch(Req r) throws IOException {
        Map<String, String> str = signedStr(r);
        if (str == null || !oauthOk(r, "GET")) return;
        String lid = r.p("lid");
        Account a = lid == null ? null : s.accounts.get(lid);
        if (a == null || !s.accountsOfDevice(device(str)).contains(lid)) {
            error(r, 404, "no such account on this device: " + lid);
            return;
        }
        StandInServer.json(r, accountAnswer(a));
    }

    /** A new one-click account bound to this device. */
    private void toolsReset(Req r) throws IOException {
        Map<String, String> str = signedStr(r);
        if (str == null || !oauthOk(r, "GET")) return;
        Account a = s.newAccount();
        s.linkDevice(a, device(str));
        StandInServer.json(r, accountAnswer(a));
    }

    private void realNameStatus(Req r) throws IOException {
        Map<String, String> str = signedStr(r);
        if (str == null) return;
        Account a = strAccount(str);
        if (a == null) a = s.userOf(r);
        if (a == null) {
            error(r, 401, "not logged in");
            return;
        }
        StandInServer.json(r, obj("registered", a.realNameDone));
    }
}
