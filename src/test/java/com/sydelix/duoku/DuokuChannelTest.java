/*
 * Runs the duoku channel through the console. Each test starts logged out and sets the channel the
 * server answers the announcement with. It then relaunches and calls initSDK, which for duoku
 * opens the channel's login container; ok types a user name and presses OK to log in to the game.
 * The tests cover logging in again as the same account, cancel and code 1004 ending the process,
 * the suspend window's code 2005, a login-view answer, a retry after an unreachable server, an
 * unknown channel or missing listener, and the pay center. Lines that close the game go through
 * closingTheGame, so the process end does not stop the JVM.
 */
package com.sydelix.duoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.duoku.platform.DkPlatform;
import com.duoku.platform.IDKSDKCallBack;
import com.ralnevan.standin.console.StartConsole;
import com.sydelix.alliance.RalnevanAlliance;
import com.sydelix.lcm.sdk.LCMSDK;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DuokuChannelTest {

    /**
     * Console output names the top activity in this form; these two mark the game screen and the
     * channel's login screen.
     */
    private static final String GAME = "activity: com.melteza.android.unity3d.LCMUnitySDKActivity";
    private static final String CHANNEL_LOGIN = "activity: com.duoku.platform.ui.DKContainerActivity";
    private StartConsole console;

    @Before
    public void open() throws Exception {
        LCMSDK.onPlatformSessionDeleted(); // an earlier test of this JVM logged in: start logged out, as a new process
        console = StartConsole.open();
    }

    @After
    public void close() {
        console.close();
    }

    /** The next start, the server answering the announcement with the channel. */
    private String start(String channel) throws Exception {
        // Set before the relaunch, so the new process's announcement check gets this channel.
        console.server().setAllianceChannel(channel);
        // Returns both outputs joined, so checks can find screens opened during the launch or
        // during initSDK.
        return console.relaunch() + console.exec("initSDK");
    }

    private String ok(String name) throws Exception {
        console.exec("type duoku_user_name " + name);
        return console.exec("click duoku_ok");
    }

    private static String userId(String out) {
        // The greedy leading .* keeps the digits of the last loginComplete userID; with no match,
        // replaceAll returns the output unchanged.
        return out.replaceAll("(?s).*loginComplete\\(\\{\"userID\":\"(\\d+)\".*", "$1");
    }

    /** Runs the line; the game activity's onDestroy ends the process (System.exit): keep this JVM. */
    private String closingTheGame(String line) throws Exception {
        StartConsole.blockExit(true);
        try {
            return console.exec(line);
        } finally {
            StartConsole.blockExit(false);
        }
    }

    @Test
    public void okLogsInAsTheChannelAccountAgainOnTheNextStart() throws Exception {
        String out = start("duoku");
        assertTrue(out, out.contains(CHANNEL_LOGIN));
        // The channel SDK was set up with its app key; the login request below carries the
        // matching apiKey.
        assertEquals("test_app_key_100001", DkPlatform.getSettings().getAppkey());
        out = ok("alice");
        assertTrue(out, out.contains("LCMCallback.loginComplete({\"userID\":\"") && out.contains(GAME));
        String requests = console.server().getRequests().toString();
        // The server's alliance login request must carry apiKey 100001, a numeric uin and a
        // session id.
        assertTrue(requests, requests.matches("(?s).*/_alliance_login_android\\?.*apiKey=100001&.*uin=\\d+&sessionid=\\w+.*"));
        // the new game activity reaches the channel's onCreate; the same channel user is the same account
        start("duoku");
        // After the second start, the alliance and the duoku utility hold the same game activity.
        assertSame(RalnevanAlliance.getInstance().getGameActivity(), DuokuUtility.getInstance().getGameActivity());
        // out still holds the first login's output, so the two logins' user ids are compared.
        assertEquals(userId(out), userId(ok("alice")));
    }

    @Test
    public void cancelAnd1004CloseTheLoginAndTheGameWhoseDestroyReleasesTheSdk() throws Exception {
        start("duoku");
        String out = closingTheGame("click duoku_cancel");
        assertTrue(out, out.contains("the process ended (exit 0)") && out.contains("activity: (none)"));
        // Destroying the game leaves no DkPlatform settings.
        assertNull(DkPlatform.getSettings());
        start("duoku");
        Activity sdk = console.topActivity(); // its screen answers 1004 and closes
        // Answers the SDK screen's own request, whose id came in its intent; 0 is used if the
        // extra is missing.
        DkPlatform.respond(sdk.getIntent().getIntExtra(DkPlatform.EXTRA_REQUEST_ID, 0), "{\"state_code\":1004}");
        sdk.finish();
        // The command's output shows the state once the closed screen's work has run.
        out = closingTheGame("isNowSandBox");
        assertTrue(out, out.contains("the process ended (exit 0)") && out.contains("activity: (none)"));
    }

    @Test
    public void suspendWindow2005AsksToLogInAgainAndConfirmClosesTheGame() throws Exception {
        start("duoku");
        ok("erin");
        // what the SDK's suspend window answers when the account was switched there
        ReflectionHelpers.<IDKSDKCallBack>getStaticField(DkPlatform.class, "sSuspendWindowCallBack")
                .onResponse("{\"state_code\":2005}");
        String out = console.exec("isNowSandBox");
        assertTrue(out, out.contains("切换帐号会退出游戏，请您重新登陆"));
        out = closingTheGame("click 确认");
        assertTrue(out, out.contains("the process ended (exit 0)") && out.contains("activity: (none)"));
    }

    @Test
    public void loginViewAnswerOpensItsPageAndAFailedAnswerRetries() throws Exception {
        start("duoku");
        // The next check, answered with please_login_view, opens the weak-account page at the
        // login-top path instead of logging in.
        console.server().setNextSdkChkType("please_login_view");
        String out = ok("carol");
        assertTrue(out, out.contains("WeakAccountActivity") && out.contains("/_sns_login_top"));
        start("duoku");
        // With the server unreachable, the login shows a retry button and no loginComplete; once
        // reachable again, the retry logs in.
        console.server().setReachable(false);
        out = ok("carol");
        assertTrue(out, out.contains("重试") && !out.contains("loginComplete"));
        console.server().setReachable(true);
        out = console.exec("click 重试");
        assertTrue(out, out.contains("LCMCallback.loginComplete({\"userID\":\""));
    }

    @Test
    public void unknownChannelAndMissingListenerOpenNoLogin() throws Exception {
        String out = start("nochannel");
        assertTrue(out, out.contains(GAME) && !out.contains("DuokuLoginActivity"));
        // A null listener must not open the channel login either.
        DuokuUtility.getInstance().initial(console.topActivity(), "/_alliance_login_android", null);
        out = console.exec("isNowSandBox");
        assertTrue(out, out.contains(GAME) && !out.contains("DuokuLoginActivity"));
    }

    @Test
    public void payCenterClosesWhenLeftOrWithoutTheSdk() throws Exception {
        start("duoku");
        ok("dave");
        // All pay extras are strings, amount and ratio included.
        Intent pay = new Intent(console.topActivity(), DuokuPayActivity.class).putExtra("ratio", "10")
                .putExtra("pname", "gems").putExtra("orderid", "o-1").putExtra("amount", "6").putExtra("pdesc", "60 gems");
        console.topActivity().startActivity(pay);
        String out = console.exec("isNowSandBox");
        assertTrue(out, out.contains("activity: com.duoku.platform.ui.DKPaycenterActivity") && out.contains("Amount: 6"));
        assertTrue(console.exec("click duoku_leave").contains(GAME));
        // After destroy the SDK is not set up, so the pay screen closes straight back to the game.
        DkPlatform.destroy(null); // -1: not initialised
        console.topActivity().startActivity(pay);
        assertTrue(console.exec("isNowSandBox").contains(GAME));
    }
}
