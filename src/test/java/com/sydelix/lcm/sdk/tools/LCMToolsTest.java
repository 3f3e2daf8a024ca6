/*
 * Runs the debug tools screen, reached by the menubar's 工具 entry after a one-click login. Its
 * settings live in LCMToolsSpUtil under CONFIG_ENV, CONFIG_SANDBOX and CONFIG_APP_VERSION. The
 * tests check that choosing another environment stores it and logs out, and that a changed setting
 * makes back ask for a restart. They also cover the log switch, the version steps and their floor,
 * and live and version taking effect after a relaunch. Finally, switching and resetting users must
 * each give one loginComplete, and user changes must wait while a setting is changed.
 */
package com.sydelix.lcm.sdk.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.ralnevan.standin.console.StartConsole;
import com.sydelix.lcm.sdk.LCMSDK;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LCMToolsTest {

    private static final String TOOLS = "activity: " + LCMTools.class.getName();
    private static final String GAME = "activity: com.melteza.android.unity3d.LCMUnitySDKActivity";
    private static final String RESTART = "设置已经修改，需要重新启动应用才能生效！";

    /**
     * The default locale at construction, restored in close because one test sets Germany's.
     */
    private final Locale locale = Locale.getDefault();
    private StartConsole console;

    @Before
    public void open() throws Exception {
        console = StartConsole.open();
    }

    @After
    public void close() {
        Locale.setDefault(locale);
        console.close();
    }

    /** One-click login, then the menubar's tools entry. */
    private String openTools() throws Exception {
        console.exec("initSDK");
        console.exec("click ralnevan_login_auto_btn");
        console.exec("setMenuToolBarVisibility TRUE");
        String out = console.exec("click 工具");
        assertTrue(out, out.contains(TOOLS));
        return out;
    }

    @Test
    public void environmentStoredCheckedAndChangingItLogsOut() throws Exception {
        // Stored before the screen opens, so the screen reads these values.
        LCMToolsSpUtil sp = new LCMToolsSpUtil(RuntimeEnvironment.getApplication());
        sp.setCommonString("CONFIG_ENV", "live");
        sp.setCommonString("CONFIG_SANDBOX", "true");
        String out = openTools();
        // The checked row carries a ✓ after its name: with CONFIG_SANDBOX true, sand is checked
        // although CONFIG_ENV is live.
        assertTrue(out, out.contains("\"live\"\n  TextView: \"sand\"\n  TextView: \"✓\"\n  TextView: \"dev\""));
        out = console.exec("click sand");
        // Choosing the already checked environment changes nothing: no logout and no notice.
        assertFalse(out, out.contains("logoutComplete") || out.contains("环境已修改"));
        out = console.exec("click stage");
        assertTrue(out, out.contains("LCMCallback.logoutComplete"));
        // The chosen environment moves to the top with its check.
        assertTrue(out, out.contains("\"stage\"\n  TextView: \"✓\"\n  TextView: \"live\"\n  TextView: \"sand\"\n  TextView: \"dev\""));
        assertTrue(out, out.contains("环境已修改"));
        assertEquals("stage", sp.getCommonString("CONFIG_ENV"));
        // Choosing stage also clears the sandbox flag.
        assertEquals("false", sp.getCommonString("CONFIG_SANDBOX"));
        // a changed setting: back asks for a restart and the screen stays
        out = console.exec("back");
        assertTrue(out, out.contains(RESTART) && out.contains(TOOLS));
    }

    @Test
    public void logSwitchVersionStepsAndClose() throws Exception {
        openTools();
        View bar = LCMSDK.getLCMActivity().getWindow().getDecorView().findViewWithTag("lcm_menubar");
        // The menubar is hidden while the tools screen is open.
        assertEquals(View.GONE, bar.getVisibility());
        boolean debug = LCMSDK.getDebugMode();
        String out = console.exec("click lcm_tool_log_switch");
        assertEquals(!debug, LCMSDK.getDebugMode());
        assertTrue(out, out.contains("日志模式已修改"));
        out = console.exec("click lcm_tool_log_switch");
        assertEquals(debug, LCMSDK.getDebugMode());
        // Switching back to the starting mode removes the notice, so the notice marks a difference
        // from the value at opening.
        assertFalse(out, out.contains("日志模式已修改"));

        console.exec("click lcm_tool_version_up");
        out = console.exec("click lcm_tool_version_up");
        // From the starting 1.0, two steps up give 3.0.
        assertTrue(out, out.contains("appVersion: 3.0") && out.contains("版本已修改"));
        console.exec("click lcm_tool_version_down");
        out = console.exec("click lcm_tool_version_down");
        assertTrue(out, out.contains("appVersion: 1.0") && !out.contains("版本已修改"));
        out = console.exec("click lcm_tool_version_down");
        // 1.0 is the floor: another step down stays there, shows no notice, and 1.0 is what gets
        // stored.
        assertTrue(out, out.contains("appVersion: 1.0") && !out.contains("版本已修改"));
        assertEquals("1.0", new LCMToolsSpUtil(RuntimeEnvironment.getApplication()).getCommonString("CONFIG_APP_VERSION"));

        out = console.exec("click lcm_tool_close");
        // Close returns to the game with the 工具 button shown again, and so does back when nothing
        // changed.
        assertTrue(out, out.contains(GAME) && out.contains("Button: \"工具\""));
        console.exec("click 工具");
        out = console.exec("back");
        assertTrue(out, out.contains(GAME) && out.contains("Button: \"工具\""));
    }

    @Test
    public void chosenLiveAndVersionTakeEffectOnTheNextStart() throws Exception {
        // Germany's locale uses a comma decimal separator, yet the request below must carry
        // version=2.0 with a dot.
        Locale.setDefault(Locale.GERMANY); // a comma decimal separator
        openTools();
        console.exec("click live");
        console.exec("click lcm_tool_version_up");
        console.relaunch();
        String out = console.exec("isNowSandBox");
        // The relaunched app answers isNowSandBox with 1.
        assertTrue(out, out.contains("return: 1"));
        String requests = console.server().getRequests().toString();
        // The relaunched app's announcement request carries the stepped version, one step above
        // 1.0.
        assertTrue(requests, requests.contains("GET /_check_announcement_android?aff_code=duoku&game_id=12000119&version=2.0&"));
        // the menubar's tools entry follows the app's settings (sandbox), so a tester can come back
        console.exec("click ralnevan_login_auto_btn");
        out = console.exec("setMenuToolBarVisibility TRUE");
        assertTrue(out, out.contains("Button: \"工具\""));
    }

    /** Two accounts of the device (one-click, then an ID login); the game's own listener switches and resets. */
    @Test
    public void theGameSwitchesAndResetsTheUserAndUnityHearsEachLoginOnce() throws Exception {
        // Created first, this ID account gets user id 10001; the one-click account becomes 10002.
        console.server().createAccount("13800000000", "secret1");
        console.exec("initSDK");
        console.exec("click ralnevan_login_auto_btn");
        console.exec("logout");
        console.exec("login");
        console.exec("click ralnevan_login_account_btn");
        console.exec("type ralnevan_login_name 13800000000");
        console.exec("type ralnevan_login_pwd secret1");
        String out = console.exec("click ralnevan_login_goto_btn");
        assertTrue(out, out.contains("LCMCallback.loginComplete({\"userID\":\"10001\""));
        console.exec("setMenuToolBarVisibility TRUE");
        out = console.exec("click 工具");
        // The tools list shows each device account's name and id, with the current one marked
        // 当前用户.
        assertTrue(out, out.contains("\"Player10002\"\n  TextView: \"10002\"\n  TextView: \"13800000000\"\n  TextView: \"10001\"\n  TextView: \"当前用户\""));
        out = console.exec("click 13800000000");
        // Choosing the current user only shows a notice and stays on the tools screen.
        assertTrue(out, out.contains("已经是当前用户了！") && out.contains(TOOLS));

        out = console.exec("click Player10002");
        assertTrue(out, out.contains("LCMCallback.loginComplete({\"userID\":\"10002\"") && out.contains(GAME));
        // The switch must reach the game with exactly one loginComplete.
        assertEquals(out, 1, out.split("loginComplete").length - 1);
        console.exec("click 工具");
        out = console.exec("click 重置用户");
        // Resetting creates a new user, 10003, and logs in as it once.
        assertTrue(out, out.contains("LCMCallback.loginComplete({\"userID\":\"10003\"") && out.contains(GAME));
        assertEquals(out, 1, out.split("loginComplete").length - 1);
        // The game activity's own listener logs each switch and reset under its tag, with the old
        // and new user.
        String log = ShadowLog.getLogsForTag("LCMUnitySDKActivity").toString();
        assertTrue(log, log.contains("switch user: User{userId=10001, nickname=13800000000} -> User{userId=10002"));
        assertTrue(log, log.contains("reset user: User{userId=10002, nickname=Player10002} -> User{userId=10003"));
    }

    @Test
    public void userChangeWaitsForNoChangedSetting() throws Exception {
        openTools();
        console.exec("click lcm_tool_version_up");
        String out = console.exec("click 重置用户");
        // With a version change pending, reset shows the restart notice instead of logging in.
        assertTrue(out, out.contains(RESTART) && !out.contains("loginComplete"));
        out = console.exec("click 知道了");
        // 知道了 closes the notice and leaves the tools screen open.
        assertTrue(out, out.contains(TOOLS) && !out.contains(RESTART));
    }
}
