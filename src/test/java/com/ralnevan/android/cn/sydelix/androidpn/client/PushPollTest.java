/*
 * Checks the push poll the app runs after login against the console server's poll host. The
 * server's recorded requests are filtered to GET /_push_polling and counted across timed waits.
 * The tests cover no poll before login, a single poll thread even when the service is started
 * twice, a server timeout that sets the next interval and -1 that stops polling, and remote
 * messages that either reach LCMCallback.sendRemoteNotifiaction or are dropped. The last test
 * restarts the service under each missing condition, showing that the poll is skipped and that the
 * stored login cookie replaces a missing WebView one.
 */
package com.ralnevan.android.cn.sydelix.androidpn.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.CookieManager;

import com.ralnevan.android.C2DMBaseReceiver;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.utils.PreferencesUtils;
import com.ralnevan.standin.console.StartConsole;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The push poll of the running app against the stand-in server's poll host (https://poll.localhost). */
@RunWith(RobolectricTestRunner.class)
public class PushPollTest {

    private StartConsole console;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void open() throws Exception {
        // A fresh console, app and server for each test.
        console = StartConsole.open();
    }

    @After
    public void close() {
        console.close();
    }

    /**
     * Returns the console output of the auto login, which includes the loginComplete callback with
     * the user id.
     */
    private String login() throws Exception {
        console.exec("initSDK");
        return console.exec("click ralnevan_login_auto_btn");
    }

    private List<String> polls() {
        List<String> polls = new ArrayList<String>();
        for (String r : console.server().getRequests()) {
            if (r.startsWith("GET /_push_polling?")) polls.add(r);
        }
        return polls;
    }

    @Test
    public void afterLoginTheServicePollsAndAQueuedMessageReachesUnity() throws Exception {
        // A registration broadcast with id reg-1 before the SDK starts; the token check below
        // passes whether or not one was received.
        app.sendBroadcast(new Intent(C2DMBaseReceiver.REGISTRATION_ACTION).setClass(app, C2DMBaseReceiver.class).putExtra(C2DMBaseReceiver.EXTRA_REGISTRATION_ID, "reg-1"));
        console.exec("initSDK");
        console.exec("wait 9");
        assertEquals("no poll before login", 0, polls().size());
        // Pulls the digits of userID out of the login output to address the queued message.
        String userId = login().replaceAll("(?s).*\\{\"userID\":\"(\\d+)\".*", "$1");
        assertTrue("the CN token, registration id or not", console.server().getPushTokens().contains("cn.ralnevan.dena_db.g12000119"));
        console.server().queuePushMessage(userId, "hello from push");
        String out = console.exec("wait 10");
        assertTrue(out, out.contains("LCMCallback.sendRemoteNotifiaction({\"message\":\"hello from push\""));
        // The first poll carries active=1, the app id and the login cookie as sp_login.
        assertTrue(polls().toString(), polls().get(0).matches("GET /_push_polling\\?active=1&app_id=12000119&sp_login=\\w+"));
        assertTrue(console.server().getStatistics().toString(),
                console.server().getStatistics().contains("/_statistic {_action=pn_received, pn_id=1}"));
        NotificationService.startService(app); // started again while it polls: still one poll thread
        console.exec("wait 10");
        // Only one poll request across both waits, so the second start opened no second poll.
        assertEquals(1, polls().size());
    }

    @Test
    public void remoteZeroOrOneIsDeliveredOthersDroppedAndOnlyANumericPnIdIsCounted() throws Exception {
        login();
        // With 1, 2 and 0 in the second argument, the output must show the first and third
        // messages and not the second; no statistic is recorded for any of them.
        console.server().queuePushMessage(null, 1, "5", "payload only");
        console.server().queuePushMessage(null, 2, "6", "dropped");
        console.server().queuePushMessage(null, 0, "x7", "whole message");
        String out = console.exec("wait 24");
        assertTrue(out, out.contains("sendRemoteNotifiaction({\"message\":\"payload only\""));
        assertTrue(out, out.contains("sendRemoteNotifiaction({\"message\":\"whole message\""));
        assertFalse(out, out.contains("dropped"));
        assertEquals(0, console.server().getStatistics().size());
    }

    @Test
    public void theServerTimeoutSetsTheIntervalAndMinusOneStopsTheService() throws Exception {
        console.server().setPushTimeout(16);
        login();
        console.exec("wait 22");
        assertEquals("a second poll 11 s after the first, not 595 s", 2, polls().size());
        // -1 from the server allows one more poll, the third, and then none in the following 12
        // seconds.
        console.server().setPushTimeout(-1);
        console.exec("wait 13");
        assertEquals(3, polls().size());
        console.exec("wait 12");
        assertEquals("stopped", 3, polls().size());
    }

    /** Each missing condition skips the poll of a fresh start of the service; the stored cookie stands in. */
    @Test
    public void noNetworkAppIdOrCookieSkipsThePollAndTheStoredCookieIsUsed() throws Exception {
        login();
        console.exec("wait 10");
        String first = polls().get(0);
        PreferencesUtils prefs = new PreferencesUtils(app);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();

        // the login cookie gone from the WebView: the stored one is used
        CookieManager.getInstance().setCookie(GlobalVAR.COOKIE_DOMAIN, "SP_LOGIN=");
        assertEquals(2, pollAfterNewStart().size());
        assertEquals(first, polls().get(1));

        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("no network", 2, pollAfterNewStart().size());
        shadowOf(cm).setActiveNetworkInfo(network);

        // The app id is blanked for one restart, then put back so the next case isolates the
        // cookie.
        String appId = prefs.getCommonString("XMPP_APPID");
        prefs.setCommonString("XMPP_APPID", "");
        assertEquals("no app id", 2, pollAfterNewStart().size());
        prefs.setCommonString("XMPP_APPID", appId);

        // With the WebView cookie still empty from above, blanking the stored one as well leaves
        // no cookie, and no poll follows.
        prefs.setCommonString(PushUtility.LOGIN_COOKIE, "");
        assertEquals("no login cookie", 2, pollAfterNewStart().size());
    }

    /**
     * Stops the service, waits a second, starts it afresh and waits 12 s, long enough for one
     * poll; returns every poll recorded so far.
     */
    private List<String> pollAfterNewStart() throws Exception {
        NotificationService.stopService(app);
        console.exec("wait 1");
        NotificationService.startService(app);
        console.exec("wait 12");
        return polls();
    }
}
