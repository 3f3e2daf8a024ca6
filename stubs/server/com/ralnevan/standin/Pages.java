/*
 * Stand-in for the game's servers: the plain web pages the app opens in its web view — register, third-party
 * logins, other account, forgot password, contact, weak-to-strong, pop-up announcement, SSO sign-in and
 * real-name — each a small HTML form whose answer is computed from the server's accounts. A page that ends
 * in a login hands the login JSON to the web view's "mobageweakwebview" bridge (onSuccessed).
 */
package com.ralnevan.standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.util.Map;

import com.ralnevan.standin.StandInServer.Account;
import com.ralnevan.standin.StandInServer.Req;

class Pages {

    private final StandInServer s;

    Pages(StandInServer s) { this.s = s; }

    boolean handle(Req r) throws IOException {
        synchronized (s) {
            switch (r.path) {
                case "/_phone_regist_page_android": register(r, "Register with your phone number"); return true;
                case "/_email_regist_api_android": register(r, "Register with your e-mail address"); return true;
                case "/_t_weibo_weak_guide_android": thirdParty(r, "Tencent Weibo", "tweibo"); return true;
                case "/_s_weibo_weak_guide_android": thirdParty(r, "Sina Weibo", "sweibo"); return true;
                case "/_t_facebook_weak_guide_android": thirdParty(r, "Facebook", "facebook"); return true;
                case "/_t_yahoo_weak_guide_android": thirdParty(r, "Yahoo", "yahoo"); return true;
                case "/_sns_login_top": otherAccount(r); return true;
                case "/_lg":
                    if ("end".equals(r.p("sso"))) ssoEnd(r);
                    else otherAccount(r);
                    return true;
                case "/_cs_info":
                    page(r, "Contact us", "<p>Customer service: support@standin.localhost, 10:00-18:00 every day.</p>"
                            + "<p>Please tell us your user ID and what happened.</p>" + closeButton());
                    return true;
                case "/_pschg_strong_send": forgotPassword(r); return true;
                case "/_weak_to_strong": weakToStrong(r); return true;
                case "/_announce_view":
                    page(r, "Announcement", "<p>" + esc(s.popUpAnnouncement == null ? "No announcement." : s.popUpAnnouncement) + "</p>"
                            + "<button id=\"ok\" onclick=\"mobageweakwebview.goBackToGame()\">OK</button>");
                    return true;
                case "/_real_name": realName(r); return true;
                case "/":
                    page(r, "Stand-in server", "<p>The game's servers stand-in is running.</p>");
                    return true;
                default:
                    return false;
            }
        }
    }

    private static String esc(String t) { return t == null ? "" : t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    private static void page(Req r, String title, String body) throws IOException {
        StandInServer.send(r.ex, 200, "text/html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title)
                + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>");
    }

    private static String closeButton() { return "<p><button id=\"close\" onclick=\"mobageweakwebview.closeActivity()\">Close</button></p>"; }

    /** A form posting back to this page, keeping the app's own query parameters (str, sig, ...). */
    private static String form(Req r, String fields, String button) {
        StringBuilder f = new StringBuilder("<form method=\"get\" action=\"" + r.path + "\">");
        for (Map.Entry<String, String> e : r.params.entrySet()) {
            if (e.getKey().startsWith("oauth_") || e.getKey().equals("do") || fields.contains("name=\"" + e.getKey() + "\"")) continue;
            f.append("<input type=\"hidden\" name=\"").append(esc(e.getKey())).append("\" value=\"").append(esc(e.getValue())).append("\">");
        }
        return f.append(fields).append("<input type=\"hidden\" name=\"do\" value=\"1\"><button type=\"submit\">")
                .append(esc(button)).append("</button></form>").toString();
    }

    private static String field(String name, String label, String type) { return "<p><label>" + esc(label) + " <input type=\"" + type + "\" name=\"" + name + "\" id=\"" + name + "\"></label></p>"; }

    /** The device the app's `str` names, when it came with a matching `sig`. */
    private static String device(Req r) {
        String str = Crypto.strValue(r.p("str"));
        Map<String, String> m = str == null || !Crypto.sigMatches(str, r.p("sig")) ? null : Crypto.strParams(str);
        return m == null ? null : Login.device(m);
    }

    /** The page a login ends on: the login JSON goes to the web view's bridge. */
    private void loggedIn(Req r, Account a) throws IOException {
        JsonObject answer = s.loginAnswer(r, a, device(r), "strong_login_complete");
        String js = new JsonPrimitive(answer.toString()).toString().replace("</", "<\\/");
        page(r, "Signed in", "<p>Signed in as " + esc(a.name) + " (" + a.userId + ").</p>"
                + "<script>window.mobageweakwebview && mobageweakwebview.onSuccessed(" + js + ");</script>");
    }

    /** What is wrong with an ID (11-digit phone number or e-mail) and password (6-20) for account self, or null. */
    private String idError(String id, String pw, Account self) {
        Account other = byLoginId(id);
        return id == null || !(id.matches("\\d{11}") || id.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
                ? "Please enter an 11-digit phone number or an e-mail address."
                : pw == null || pw.length() < 6 || pw.length() > 20 ? "The password must have 6 to 20 characters."
                : other != null && other != self ? "This ID is already registered." : null;
    }

    private Account byLoginId(String id) {
        for (Account a : s.accounts.values()) {
            if (a.loginId != null && a.loginId.equalsIgnoreCase(id)) return a;
        }
        return null;
    }

    private void register(Req r, String title) throws IOException {
        String fields = field("login_id", "Phone number or e-mail", "text") + field("login_pw", "Password (6-20)", "password")
                + field("nick", "Nickname", "text");
        if (r.p("do") == null) {
            page(r, title, form(r, fields, "Register"));
            return;
        }
        String id = r.p("login_id"), pw = r.p("login_pw"), nick = r.p("nick");
        String error = idError(id, pw, null);
        if (error != null) {
            page(r, title, "<p class=\"error\">" + esc(error) + "</p>" + form(r, fields, "Register"));
            return;
        }
        Account a = s.newAccount();
        a.loginId = id.trim();
        a.password = pw;
        if (nick != null && !nick.trim().isEmpty()) a.name = nick.trim();
        loggedIn(r, a);
    }

    private void thirdParty(Req r, String service, String key) throws IOException {
        String fields = field("sns_name", "Your " + service + " account", "text");
        String name = r.p("sns_name");
        if (r.p("do") == null || name == null || name.trim().isEmpty()) {
            page(r, "Sign in with " + service, form(r, fields, "Authorize"));
            return;
        }
        String loginId = key + ":" + name.trim();
        Account a = byLoginId(loginId);
        if (a == null) {
            a = s.newAccount();
            a.loginId = loginId;
            a.name = name.trim();
        }
        loggedIn(r, a);
    }

    private void otherAccount(Req r) throws IOException {
        String q = r.ex.getRequestURI().getRawQuery();
        String keep = q == null ? "" : "?" + q;
        String fields = field("login_id", "ID", "text") + field("login_pw", "Password", "password");
        if (r.p("do") != null) {
            Account a = byLoginId(r.p("login_id"));
            if (a != null && a.password != null && a.password.equals(r.p("login_pw"))) {
                loggedIn(r, a);
                return;
            }
        }
        page(r, "Sign in with another account", (r.p("do") != null ? "<p class=\"error\">Wrong ID or password.</p>" : "")
                + form(r, fields, "Sign in")
                + "<ul><li><a href=\"/_phone_regist_page_android" + keep + "\">Register</a></li>"
                + "<li><a href=\"/_s_weibo_weak_guide_android" + keep + "\">Sina Weibo</a></li>"
                + "<li><a href=\"/_t_weibo_weak_guide_android" + keep + "\">Tencent Weibo</a></li>"
                + "<li><a href=\"/_t_facebook_weak_guide_android" + keep + "\">Facebook</a></li>"
                + "<li><a href=\"/_t_yahoo_weak_guide_android" + keep + "\">Yahoo</a></li></ul>");
    }

    private void ssoEnd(Req r) throws IOException {
        String id = s.ssoTokens.get(r.p("token"));
        Account a = id == null ? null : s.accounts.get(id);
        if (a == null) {
            page(r, "Sign in", "<p class=\"error\">This sign-in link is not valid.</p>" + closeButton());
        } else {
            loggedIn(r, a);
        }
    }

    private void forgotPassword(Req r) throws IOException {
        String fields = field("login_id", "Your phone number or e-mail", "text");
        if (r.p("do") == null) {
            page(r, "Forgot password", form(r, fields, "Send"));
            return;
        }
        Account a = byLoginId(r.p("login_id"));
        if (a == null) {
            page(r, "Forgot password", "<p class=\"error\">No account has this ID.</p>" + form(r, fields, "Send"));
            return;
        }
        s.statistics.add("/_pschg_strong_send " + a.userId);
        page(r, "Forgot password", "<p>A link to set a new password was sent to " + esc(a.loginId) + ".</p>" + closeButton());
    }

    /** Turns the weak (one-click) account into one with an ID and password. */
    private void weakToStrong(Req r) throws IOException {
        Account a = s.accounts.get(r.p("user_id"));
        String title = "Secure your account";
        if (a == null) {
            page(r, title, "<p class=\"error\">Unknown account.</p>" + closeButton());
            return;
        }
        String fields = field("login_id", "Phone number or e-mail", "text") + field("login_pw", "Password (6-20)", "password");
        if (r.p("do") == null) {
            page(r, title, "<p>Account " + a.userId + " has no ID yet.</p>" + form(r, fields, "Save"));
            return;
        }
        String id = r.p("login_id"), pw = r.p("login_pw");
        String error = idError(id, pw, a);
        if (error != null) {
            page(r, title, "<p class=\"error\">" + esc(error) + "</p>" + form(r, fields, "Save"));
            return;
        }
        a.loginId = id.trim();
        a.password = pw;
        loggedIn(r, a);
    }

    /** Real-name registration: a name and an 18-character ID number mark the account as verified. */
    private void realName(Req r) throws IOException {
        Account a = r.p("user_id") != null ? s.accounts.get(r.p("user_id")) : s.userOf(r);
        String title = "Real-name registration";
        if (a == null) {
            page(r, title, "<p class=\"error\">Please sign in first.</p>" + closeButton());
            return;
        }
        String fields = field("real_name", "Name", "text") + field("id_number", "ID card number", "text");
        if (r.p("do") == null) {
            page(r, title, "<p>Account " + a.userId + "</p>" + form(r, fields, "Submit") + closeButton());
            return;
        }
        String name = r.p("real_name"), number = r.p("id_number");
        if (name == null || name.trim().isEmpty() || number == null || !number.trim().matches("\\d{17}[\\dXx]")) {
            page(r, title, "<p class=\"error\">Please enter your name and an 18-character ID number.</p>" + form(r, fields, "Submit") + closeButton());
            return;
        }
        a.realNameDone = true;
        page(r, title, "<p>Thank you, the registration is complete.</p>"
                + "<script>window.mobageweakwebview && mobageweakwebview.closeActivity();</script>" + closeButton());
    }
}
