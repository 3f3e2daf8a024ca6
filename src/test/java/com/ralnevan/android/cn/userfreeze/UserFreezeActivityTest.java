/*
 * Drives one login through the console until the account is frozen. After initSDK, the server
 * answers the next check with weak_to_strong, so one-click login opens WeakAccountActivity on the
 * weak-to-strong page. The server is then switched to black_list, and the page's save request is
 * made directly with an ID and password. The onSuccessed argument found in the answer is handed to
 * the page's JavaScript interface. The run must end on UserFreezeActivity with a
 * sendSessionFreenzePerm callback, and exits stay blocked until the finally block.
 */
package com.ralnevan.android.cn.userfreeze;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.gson.JsonParser;
import com.ralnevan.android.cn.nativelogin.weakaccount.WeakAccountActivity;
import com.ralnevan.standin.console.StartConsole;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class UserFreezeActivityTest {

    @Test
    public void weakToStrongPageThenABlackListedAccountIsFrozen() throws Exception {
        StartConsole console = StartConsole.open();
        // the game activity ends the process when it is destroyed: the test's JVM stays
        StartConsole.blockExit(true);
        try {
            console.exec("initSDK");
            console.server().setNextSdkChkType("weak_to_strong");
            String out = console.exec("click ralnevan_login_auto_btn");
            assertTrue(out, out.contains("WeakAccountActivity") && out.contains("/_weak_to_strong?user_id="));
            ViewGroup content = (ViewGroup) console.topActivity().findViewById(android.R.id.content);
            // The WebView is taken as the first child of the first child of the activity's content
            // view; a different layout of the page breaks these casts.
            WebView web = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
            // the account is black-listed by the time the user saves an ID on the page
            console.server().setNextSdkChkType("black_list");
            String html;
            // The page URL already carries a query (user_id), so the save parameters are appended
            // with '&'; requesting it here plays the page's submit.
            try (InputStream in = new URL(web.getUrl() + "&do=1&login_id=13900000000&login_pw=secret1").openStream()) {
                // The \A delimiter makes Scanner return the whole stream as one token.
                html = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
            }
            // Captures the quoted JavaScript string passed to onSuccessed, up to the first quote
            // not preceded by a backslash; JSON parsing then undoes its escapes, so
            // onSuccessed("a\"b") in the page gives the argument a"b.
            Matcher m = Pattern.compile("onSuccessed\\((\".*?[^\\\\]\")\\)").matcher(html);
            assertTrue(html, m.find());
            ((WeakAccountActivity) shadowOf(web).getJavascriptInterface("mobageweakwebview"))
                    .onSuccessed(JsonParser.parseString(m.group(1)).getAsString());
            // Lets the work started by onSuccessed run before the screen and callbacks are
            // checked.
            out = console.exec("wait");
            assertTrue(out, out.contains("activity: " + UserFreezeActivity.class.getName()));
            assertTrue(out, out.contains("LCMCallback.sendSessionFreenzePerm("));
        } finally {
            StartConsole.blockExit(false);
            console.close();
        }
    }
}
