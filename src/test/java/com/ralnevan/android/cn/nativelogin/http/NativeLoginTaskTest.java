/*
 * Follows a launch that begins with the server unreachable. The error dialog's retry is pressed
 * until the server answers with a pop-up announcement, which opens in WeakAccountActivity, and
 * leaving that page returns to the login screen. Login then succeeds without the welcome dialog,
 * because the welcome info lacks a field. Finally, a relaunch whose login answer omits credentials
 * must reach the main activity without a crash.
 */
package com.ralnevan.android.cn.nativelogin.http;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.ralnevan.android.cn.nativelogin.weakaccount.WeakAccountActivity;
import com.ralnevan.standin.console.StartConsole;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeLoginTaskTest {

    private static final String WEAK = "activity: com.ralnevan.android.cn.nativelogin.weakaccount.WeakAccountActivity";

    @Test
    public void serverErrorRetryThenAnnouncementThenLoginWithoutIncompleteWelcome() throws Exception {
        // The server is unreachable from the first request, so initSDK ends on an error dialog
        // with a positive button.
        StartConsole console = StartConsole.open(s -> s.setReachable(false));
        try {
            String out = console.exec("initSDK");
            assertTrue(out, out.contains("dialog: android.app.AlertDialog") && out.contains("Button#button1"));
            console.server().setReachable(true);
            console.server().setAnnouncementEmpty(true);
            out = console.exec("click positive"); // an answer that parses to nothing
            // An empty announcement still counts as failure: the same dialog comes back.
            assertTrue(out, out.contains("dialog: android.app.AlertDialog") && out.contains("Button#button1"));
            console.server().setAnnouncementEmpty(false);
            console.server().setPopUpAnnouncement("Maintenance at 2:00");
            out = console.exec("click positive"); // retry
            // With the announcement in place, retrying opens it as a page and no dialog is left.
            assertTrue(out, out.contains(WEAK) && out.contains("/_announce_view?id=") && !out.contains("dialog:"));
            out = console.exec("back"); // not close-only: asks to exit
            assertTrue(out, out.contains(WEAK) && out.contains("dialog: android.app.AlertDialog"));
            // Declining the exit dialog keeps the announcement page open.
            console.exec("click negative");
            ViewGroup content = (ViewGroup) console.topActivity().findViewById(android.R.id.content);
            // The WebView is the first child of the activity's root view, inside
            // android.R.id.content.
            WebView web = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
            ((WeakAccountActivity) shadowOf(web).getJavascriptInterface("mobageweakwebview")).goBackToGame();
            // goBackToGame, called as the page's script would, returns to the login activity.
            out = console.exec("wait");
            assertTrue(out, out.contains("activity: com.ralnevan.android.cn.nativelogin.activity.RalnevanLoginActivity"));

            console.server().setWelcomeInfo("Hello", "", "Start"); // the dialog needs every field
            out = console.exec("click ralnevan_login_auto_btn");
            assertTrue(out, out.contains("loginComplete") && !out.contains("FirstWelcomeDialog"));

            console.server().setPopUpAnnouncement(null);
            console.server().setCredentialsInfoLeftOut(true);
            out = console.relaunch(); // the SSO login's answer has no credentials
            assertTrue(out, out.contains("activity: com.melteza.android.unity3d.LCMUnitySDKActivity") && !out.contains("crash:"));
        } finally {
            console.close();
        }
    }
}
