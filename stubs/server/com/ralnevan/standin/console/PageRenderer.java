/*
 * Stand-in for the web view's renderer, which Robolectric's WebView does not have, for the start console: it
 * fetches the page a web view loaded (with the app's cookies for it) and prints its text, fields, buttons and
 * links; it fills the fields, submits the form or follows a link through the app's WebViewClient (as a navigation
 * does) into the web view, and calls the object the app registered with addJavascriptInterface for a button's
 * onclick and a loaded page's script, with their literal arguments. It reads the stand-in server's own plain
 * pages (Pages), no more: GET forms, one form a page, calls of the form bridge.method(arguments).
 */
package com.ralnevan.standin.console;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class PageRenderer {

    /** A script or title element, a tag (closing?, name, attributes) or text. */
    private static final Pattern TOKEN = Pattern.compile("<(script|title)>(.*?)</\\1>|<(/?)(!?\\w+)([^>]*)>|([^<]+)", Pattern.DOTALL);
    private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private static final Pattern CALL = Pattern.compile("(\\w+)\\.(\\w+)\\((.*)\\)", Pattern.DOTALL);

    /** The page shown: the web view and url it was loaded for, its html and what went wrong loading it. */
    private WebView webView;
    private String url;
    private String html = "";
    private String failure;
    /** The form's action and fields (hidden ones too) with their values, the shown fields' names. */
    private String formAction;
    private final Map<String, String> fields = new LinkedHashMap<String, String>();
    private final List<String> inputs = new ArrayList<String>();
    /** What each button or link does, by its text: "submit", "js:" and its onclick, or its href. */
    private final Map<String, String> actions = new LinkedHashMap<String, String>();
    private final List<String> lines = new ArrayList<String>();

    /** Appends the page the web view shows, loading it first when the web view went to another url. */
    void render(WebView view, StringBuilder sb) {
        if (page(view) == null) return;
        walk(false);
        for (String line : lines) sb.append("    ").append(line).append('\n');
        if (failure != null) sb.append("    ").append(failure).append('\n');
    }

    /** Fills the field of that name on the web view's page; false when there is none. */
    boolean type(WebView view, String name, String text) {
        if (page(view) == null || !inputs.contains(name)) return false;
        fields.put(name, text);
        return true;
    }

    /** Clicks the button or link with that text on the web view's page; false when there is none. */
    boolean click(WebView view, String text) throws Exception {
        String action = page(view) == null ? null : actions.get(text);
        if (action == null) return false;
        if (action.startsWith("js:")) {
            call(action.substring(3));
        } else if (action.equals("submit")) {
            StringBuilder query = new StringBuilder();
            for (Map.Entry<String, String> f : fields.entrySet()) {
                query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(f.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(f.getValue(), "UTF-8"));
            }
            navigate(view, new URL(new URL(url), formAction) + "?" + query);
        } else {
            navigate(view, new URL(new URL(url), action).toString());
        }
        return true;
    }

    /** The web view, its page loaded (anew when it went to another url); null without one or without a url. */
    private WebView page(WebView view) {
        if (view == null || view.getUrl() == null) return null;
        if (view != webView || !view.getUrl().equals(url)) load(view);
        return view;
    }

    /** A navigation: the app's WebViewClient may take the url; else it loads in the web view, fetched anew. */
    private void navigate(WebView view, String to) {
        WebViewClient client = shadowOf(view).getWebViewClient();
        if (client != null && client.shouldOverrideUrlLoading(view, to)) return;
        url = null;
        view.loadUrl(to);
    }

    private void load(WebView view) {
        webView = view;
        url = view.getUrl();
        html = "";
        failure = null;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            CookieManager cookies = CookieManager.getInstance();
            if (cookies.getCookie(url) != null) c.setRequestProperty("Cookie", cookies.getCookie(url));
            if (c.getResponseCode() >= 400) failure = "HTTP " + c.getResponseCode();
            try (InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream()) {
                html = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            List<String> set = c.getHeaderFields().get("Set-Cookie");
            for (int i = 0; set != null && i < set.size(); i++) cookies.setCookie(url, set.get(i));
        } catch (Exception e) {
            failure = "cannot load: " + e;
        }
        fields.clear();
        formAction = url;
        walk(true);
    }

    /** Reads the page into lines and actions; on loading also its fields' first values and its scripts' calls. */
    private void walk(boolean loading) {
        lines.clear();
        inputs.clear();
        actions.clear();
        StringBuilder text = new StringBuilder();
        String block = "";
        String action = null;
        Matcher m = TOKEN.matcher(html);
        while (m.find()) {
            if (m.group(6) != null) {
                text.append(unescape(m.group(6)));
                continue;
            }
            if ("script".equals(m.group(1)) && loading) {
                try {
                    call(m.group(2));
                } catch (Exception e) {
                    failure = "script: " + e;
                }
            }
            if (m.group(1) != null) continue;
            boolean closing = !m.group(3).isEmpty();
            String tag = m.group(4).toLowerCase();
            Map<String, String> a = attributes(m.group(5));
            String words = text.toString().replaceAll("\\s+", " ").trim();
            if (tag.equals("label")) continue;
            if (tag.equals("input")) {
                String name = a.get("name");
                if (loading) fields.put(name, a.containsKey("value") ? a.get("value") : "");
                if ("hidden".equals(a.get("type"))) continue;
                inputs.add(name);
                lines.add("input#" + name + ("password".equals(a.get("type")) ? " (password)" : "") + ": \"" + fields.get(name) + "\""
                        + (words.isEmpty() ? "" : " label \"" + words + "\""));
            } else if ((tag.equals("button") || tag.equals("a")) && closing) {
                lines.add((tag.equals("a") ? "link" : "button") + ": \"" + words + "\"");
                actions.put(words, action);
            } else {
                if (!words.isEmpty()) lines.add(block + ": \"" + words + "\"");
                if (tag.equals("button")) action = a.containsKey("onclick") ? "js:" + a.get("onclick") : "submit";
                else if (tag.equals("a")) action = a.get("href");
                else if (!closing) block = tag + (a.containsKey("class") ? "." + a.get("class") : "");
                if (tag.equals("form") && !closing) formAction = a.get("action");
            }
            text.setLength(0);
        }
    }

    /** Calls bridge.method(literal arguments) on the object the app registered under that name. */
    private void call(String js) throws Exception {
        Matcher c = CALL.matcher(js);
        Object bridge = c.find() ? shadowOf(webView).getJavascriptInterface(c.group(1)) : null;
        if (bridge == null) throw new IllegalStateException("no bridge for " + js.trim());
        JsonArray args = JsonParser.parseString("[" + c.group(3) + "]").getAsJsonArray();
        for (Method method : bridge.getClass().getMethods()) {
            if (!method.getName().equals(c.group(2)) || method.getParameterTypes().length != args.size()
                    || !method.isAnnotationPresent(JavascriptInterface.class)) continue;
            Object[] values = new Object[args.size()];
            for (int i = 0; i < values.length; i++) values[i] = args.get(i).getAsString();
            try {
                method.invoke(bridge, values);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
            }
            return;
        }
        throw new IllegalStateException("no bridge method for " + js.trim());
    }

    private static Map<String, String> attributes(String tag) {
        Map<String, String> a = new LinkedHashMap<String, String>();
        Matcher m = ATTRIBUTE.matcher(tag);
        while (m.find()) a.put(m.group(1), unescape(m.group(2)));
        return a;
    }

    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
    }
}
