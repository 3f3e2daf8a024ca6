/*
 * Follows the login lifecycle the game drives through StartConsole: first start on a new device,
 * relaunch with a kept session, logout, quit and an unreachable server. Each test opens its own
 * console and closes it after; login() runs initSDK and the auto-login click and returns their
 * output. Checks read the printed activities, dialog texts and LCMCallback lines, and the server's
 * request log.
 */
package com.melteza.android.unity3d;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnevan.standin.console.StartConsole;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private StartConsole console;

    @Before
    public void open() throws Exception {
        console = StartConsole.open();
    }

    @After
    public void close() {
        console.close();
    }

    @Test
    public void freshDeviceLogsInWithOneClick() throws Exception {
        String out = console.exec("initSDK");
        assertTrue(out, out.contains("activity: com.ralnevan.android.cn.nativelogin.activity.RalnevanLoginActivity"));
        out = console.exec("click ralnevan_login_auto_btn");
        // loginComplete must carry a numeric userID, a non-empty token and duoku as both affcode
        // and storeType.
        assertTrue(out, out.matches("(?s).*LCMCallback\\.loginComplete\\(\\{\"userID\":\"\\d+\",\"token\":\"[^\"]+\",\"affcode\":\"duoku\",\"storeType\":\"duoku\"\\}\\).*"));
        assertTrue(out, out.contains("activity: com.melteza.android.unity3d.LCMUnitySDKActivity"));
    }

    private String login() throws Exception {
        console.exec("initSDK");
        return console.exec("click ralnevan_login_auto_btn");
    }

    @Test
    public void nextStartLogsInWithTheStoredTokenThroughSso() throws Exception {
        String first = login();
        // The userID is cut from the first login's output so the relaunch can be matched to the
        // same account.
        String userId = first.replaceAll("(?s).*\\{\"userID\":\"(\\d+)\".*", "$1");
        // Relaunch and initSDK output are joined, so neither may show the login screen, and the
        // kept session must log in through the SSO auth request.
        String out = console.relaunch() + console.exec("initSDK");
        assertFalse(out, out.contains("RalnevanLoginActivity"));
        assertTrue(out, out.contains("LCMCallback.loginComplete({\"userID\":\"" + userId + "\""));
        String requests = console.server().getRequests().toString();
        assertTrue(requests, requests.contains("/_sdk_sso_auth_android"));
    }

    @Test
    public void logoutReachesUnityAndTheNextLoginAsksAgain() throws Exception {
        login();
        String out = console.exec("logout");
        assertTrue(out, out.contains("LCMCallback.logoutComplete()"));
        out = console.exec("login");
        assertTrue(out, out.contains("activity: com.ralnevan.android.cn.nativelogin.activity.RalnevanLoginActivity"));
    }

    @Test
    public void quitAndBackAskThenReachOnQuitComplete() throws Exception {
        login();
        // QuitSDK and the back key both ask the same quit question, and confirming reaches
        // onQuitComplete.
        for (String ask : new String[] {"QuitSDK", "back"}) {
            String out = console.exec(ask);
            assertTrue(out, out.contains("是否退出游戏？"));
            out = console.exec("click 确定");
            assertTrue(out, out.contains("LCMCallback.onQuitComplete()"));
        }
    }

    @Test
    public void unreachableServerShowsRetryAndRetryRecovers() throws Exception {
        // Unreachable, the relaunch stops at a retry prompt instead of the login screen; once
        // reachable again, retry opens it.
        console.server().setReachable(false);
        String out = console.relaunch();
        assertFalse(out, out.contains("RalnevanLoginActivity"));
        assertTrue(out, out.contains("重试"));
        console.server().setReachable(true);
        out = console.exec("click 重试");
        assertTrue(out, out.contains("activity: com.ralnevan.android.cn.nativelogin.activity.RalnevanLoginActivity"));
    }
}
