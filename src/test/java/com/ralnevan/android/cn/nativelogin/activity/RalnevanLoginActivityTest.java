/*
 * Walks the native login screen end to end through the console. Meta-data chooses which
 * third-party buttons show, and wrong or empty credentials keep the screen with a failure toast.
 * The problem bar's buttons and the other-login buttons each open WeakAccountActivity on a given
 * server path. Back steps out of bars and pages and finally offers an exit dialog, and a correct
 * password completes the login. Every loading dialog shown along the way must be dismissed by the
 * end.
 */
package com.ralnevan.android.cn.nativelogin.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.ralnevan.standin.console.StartConsole;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** One run of the app per class: the app keeps its state in static fields. */
@RunWith(RobolectricTestRunner.class)
public class RalnevanLoginActivityTest {

    /**
     * The console's line for the login activity being on top.
     */
    private static final String LOGIN = "activity: com.ralnevan.android.cn.nativelogin.activity.RalnevanLoginActivity";
    /**
     * The toast shown when a login attempt fails.
     */
    private static final String FAILED = "toast: 登录失败，请检查用户名和密码！";

    @Test
    public void loginScreenBarsPagesMetaDataAndIdLogin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The app's meta-data is edited before the console starts it: sina hide drops other_btn1
        // and tencent show keeps other_btn2, as the first check expects.
        Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        meta.putString("sina", "hide");
        meta.putString("tencent", "show");
        StartConsole console = StartConsole.open();
        try {
            // Registers an account on the console's server and keeps its user id for the final
            // check.
            String id = console.server().createAccount("13800000000", "secret1");
            String out = console.exec("initSDK");
            assertTrue(out, out.contains(LOGIN) && out.contains("other_btn2") && !out.contains("other_btn1"));
            out = console.exec("click ralnevan_login_account_btn");
            assertTrue(out, out.contains("EditText#ralnevan_login_name"));
            // Submitting with empty fields fails and stays on the login screen.
            out = console.exec("click ralnevan_login_goto_btn");
            assertTrue(out, out.contains(FAILED) && out.contains(LOGIN));
            console.exec("type ralnevan_login_name 13800000000");
            console.exec("type ralnevan_login_pwd wrong12");
            out = console.exec("click ralnevan_login_goto_btn");
            assertTrue(out, out.contains(FAILED) && out.contains(LOGIN));

            // The problem button swaps in the second bar, which has a cancel button; cancel takes
            // it away again.
            out = console.exec("click ralnevan_login_problem");
            assertTrue(out, out.contains("Button#ralnevan_login_cancel"));
            out = console.exec("click ralnevan_login_cancel");
            assertFalse(out, out.contains("Button#ralnevan_login_cancel"));
            // Each pair is a button to press and the path the opened page must show; null marks a
            // press that only brings up the problem bar for the next entry.
            String[][] pages = {{"ralnevan_login_regist_btn", "/_phone_regist_page_android?"},
                    {"ralnevan_login_problem", null}, {"ralnevan_login_forget_pwd", "/_pschg_strong_send"},
                    {"ralnevan_login_problem", null}, {"ralnevan_login_contact_cs", "/_cs_info"},
                    {"ralnevan_login_problem", null}, {"ralnevan_login_other_account", "/_sns_login_top?"},
                    {"back", null}, // second bar -> first bar
                    {"ralnevan_login_other_btn1", "/_s_weibo_weak_guide_android?"},
                    {"ralnevan_login_other_btn2", "/_t_weibo_weak_guide_android?"},
                    {"ralnevan_login_other_btn3", "/_t_facebook_weak_guide_android?"},
                    {"ralnevan_login_other_btn4", "/_t_yahoo_weak_guide_android?"}};
            for (String[] p : pages) {
                if (p[0].equals("back")) {
                    out = console.exec("back");
                    assertTrue(out, out.contains("ralnevan_login_auto_btn") && !out.contains("dialog:"));
                    continue;
                }
                if (p[0].startsWith("ralnevan_login_other_btn")) { // hidden ones (meta-data, non-TW region) by the view
                    console.topActivity().findViewById(app.getResources().getIdentifier(p[0], "id", app.getPackageName())).performClick();
                    out = console.exec("wait");
                } else {
                    out = console.exec("click " + p[0]);
                }
                // Bar-opening presses have nothing to check.
                if (p[1] == null) continue;
                assertTrue(out, out.contains("WeakAccountActivity") && out.contains(p[1]));
                out = console.exec("back"); // no history in the page, close-only
                assertTrue(out, out.contains(LOGIN));
            }
            out = console.exec("back"); // the first bar asks to exit
            assertTrue(out, out.contains("是否退出游戏？"));
            // Declining the exit dialog leaves the login screen up without a dialog.
            out = console.exec("click negative");
            assertTrue(out, out.contains(LOGIN) && !out.contains("dialog:"));

            console.exec("click ralnevan_login_account_btn");
            // The name field still holds the number typed earlier. The password carries spaces
            // around it, and the login still completes for the created account.
            console.exec("type ralnevan_login_pwd  secret1 ");
            out = console.exec("click ralnevan_login_goto_btn");
            assertTrue(out, out.contains("LCMCallback.loginComplete({\"userID\":\"" + id + "\""));
            int loading = 0; // the loading dialog showed for each request and is gone after it
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (!(d instanceof ProgressDialog)) continue;
                loading++;
                assertFalse(d.isShowing());
            }
            // At least three loading dialogs must have appeared, each of them dismissed.
            assertTrue(loading >= 3);
        } finally {
            console.close();
        }
    }
}
