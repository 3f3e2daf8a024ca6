/*
 * Drives WeakAccountActivity from the login screen's other-account link and calls its script
 * bridge and WebViewClient directly, as the page would. The bridge shows dialogs, starts intents
 * and opens URLs outside the app. The client keeps server URLs in the view, hands the ngcommand
 * scheme to the app and other hosts to a browser, and turns load errors into a session error. Back
 * walks the page's history before closing, and at the end the page's own form signs in a second
 * account and the login completes.
 */
package com.ralnevan.android.cn.nativelogin.weakaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.ralnevan.standin.console.StartConsole;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeakAccountActivityTest {

    private StartConsole console;

    /**
     * Opens the other-account page from the problem bar and returns the console output of the
     * second click.
     */
    private String openOtherAccount() throws Exception {
        console.exec("click ralnevan_login_problem");
        return console.exec("click ralnevan_login_other_account");
    }

    /**
     * The WebView is the first child of the activity's root view inside android.R.id.content.
     */
    private WebView webView() {
        ViewGroup content = (ViewGroup) console.topActivity().findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** What the page's script calls: the bridge object the activity registered. */
    private WeakAccountActivity page() {
        return (WeakAccountActivity) shadowOf(webView()).getJavascriptInterface("mobageweakwebview");
    }

    @Test
    public void pageBridgeClientAndBackThenLoginFromThePage() throws Exception {
        console = StartConsole.open();
        try {
            // Every page URL the app builds starts with this local server address.
            String base = "http://localhost:" + console.server().getPort();
            console.exec("initSDK");
            console.exec("click ralnevan_login_account_btn");
            String out = openOtherAccount();
            assertTrue(out, out.contains("WebView: " + base + "/_sns_login_top?str="));

            page().shDialog("Notice", "Saved.", "Got it");
            out = console.exec("wait");
            assertTrue(out, out.contains("TextView#message: \"Saved.\"") && out.contains("\"Got it\""));
            console.exec("click Got it");
            // No activity handles this action, so the console reports the intent as started
            // outside the app.
            page().doAction("com.example.NO_SUCH_ACTION");
            out = console.exec("wait");
            assertTrue(out, out.contains("started outside the app") && out.contains("com.example.NO_SUCH_ACTION"));
            // The argument arrives URL-encoded and is opened decoded as a VIEW intent.
            page().outOfBrowser("http%3A%2F%2Fhelp.example%2Fa");
            out = console.exec("wait");
            assertTrue(out, out.contains("act=android.intent.action.VIEW dat=http://help.example/"));

            WeakAccountWebViewClient client = (WeakAccountWebViewClient) shadowOf(webView()).getWebViewClient();
            // true means the client handled the URL itself; false leaves the server's own page to
            // load in the view.
            assertTrue(client.shouldOverrideUrlLoading(webView(), "ngcommand://ralnevan/session?please_login=1"));
            assertFalse(client.shouldOverrideUrlLoading(webView(), base + "/_cs_info"));
            assertTrue(client.shouldOverrideUrlLoading(webView(), "http://other.example/page")); // not under the bridge
            out = console.exec("wait");
            assertTrue(out, out.contains("act=android.intent.action.VIEW dat=http://other.example/"));
            client.onReceivedError(webView(), -2, "net::ERR_NAME_NOT_RESOLVED", base + "/_cs_info");
            out = console.exec("wait");
            assertTrue(out, out.contains("LCMCallback.sendSessionError("));

            // Two history entries let back go one step back in the page instead of closing it.
            shadowOf(webView()).pushEntryToHistory(base + "/_sns_login_top");
            shadowOf(webView()).pushEntryToHistory(base + "/_phone_regist_page_android");
            out = console.exec("back"); // back in the page
            assertEquals(1, shadowOf(webView()).getGoBackInvocations());
            assertTrue(out, out.contains("WeakAccountActivity"));
            // closeActivity leaves the page and returns to the login screen.
            page().closeActivity();
            out = console.exec("wait");
            assertTrue(out, out.contains("RalnevanLoginActivity"));

            // the page's own form (the console renders it) signs another account in and hands its answer to onSuccessed
            String id = console.server().createAccount("a@b.cn", "secret1");
            openOtherAccount();
            console.exec("type login_id a@b.cn");
            console.exec("type login_pw secret1");
            out = console.exec("click Sign in");
            assertTrue(out, out.contains("LCMCallback.loginComplete({\"userID\":\"" + id + "\""));
            assertTrue(out, out.contains("activity: com.melteza.android.unity3d.LCMUnitySDKActivity"));
        } finally {
            console.close();
        }
    }
}
