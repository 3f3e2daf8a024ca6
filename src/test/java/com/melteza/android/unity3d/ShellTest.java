/*
 * Covers shell jobs beyond login and purchase: share requests, the floating menubar,
 * announcements, the server-mode flag, push messages and finishActivity. Before each test a new
 * console runs initSDK and the auto-login click, which must report loginComplete, so every test
 * starts in the logged-in game; after each the console is closed. Most checks read the output of
 * exec or idle; the menubar checks also use the view tree and Robolectric's shadow application.
 */
package com.melteza.android.unity3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.ralnevan.g12000119.DK.wxapi.WXEntryActivity;

import com.ralnevan.android.C2DMBaseReceiver;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.standin.console.StartConsole;
import com.sydelix.lcm.sdk.announcement.LCMAnnouncement;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The shell's other jobs, typed into the start console as Unity calls them. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    /**
     * Full text share for scene 0, used both before install, to get the not-installed answer, and
     * after, to reach the share activity.
     */
    private static final String TEXT = "wechatShareText {\"title\":\"t\",\"descript\":\"d\",\"text\":\"hi\",\"scene\":0}";
    private StartConsole console;
    private Application app;

    @Before
    public void open() throws Exception {
        console = StartConsole.open();
        app = RuntimeEnvironment.getApplication();
        console.exec("initSDK");
        assertTrue(console.exec("click ralnevan_login_auto_btn").contains("LCMCallback.loginComplete("));
    }

    @After
    public void close() {
        console.close();
    }

    private String has(String line, String expected) throws Exception {
        String out = console.exec(line);
        assertTrue(out, out.contains(expected));
        return out;
    }

    @Test
    public void wechatShareGoesToWeChatAndItsAnswerReachesUnity() throws Exception {
        // Before the console's wechat install the share answers at once with not installed.
        has(TEXT, "LCMCallback.wechatShareCallback(not installed)");
        console.exec("wechat install");
        // Without descript the request returns void and gives no callback.
        String out = has("wechatShareText {\"title\":\"t\",\"text\":\"hi\",\"scene\":0}", "return: void");
        assertFalse(out, out.contains("wechatShareCallback"));
        File png = File.createTempFile("share", ".png");
        png.deleteOnExit();
        try (FileOutputStream file = new FileOutputStream(png)) {
            // An 8x8 PNG in a temp file supplies the image for the webpage and image shares, both
            // at scene 1.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        String image = ",\"image\":\"" + png + "\",\"scene\":1";
        // Each share starts the com.tencent.mm WXEntryActivity stub; its result arrives later, so
        // no callback is printed yet.
        for (String share : new String[] { TEXT, "wechatShareWebpage {\"title\":\"t\",\"descript\":\"d\",\"url\":\"http://x/\"" + image + "}",
                "wechatShareImage {\"title\":\"t\",\"descript\":\"d\",\"thumbWidth\":4,\"thumbHeight\":4" + image + "}" }) {
            out = has(share, "cmp=com.tencent.mm/.plugin.base.stub.WXEntryActivity");
            assertFalse(out, out.contains("wechatShareCallback"));
        }
        out = has("wechatShareImage {\"title\":\"t\",\"descript\":\"d\",\"thumbWidth\":4,\"thumbHeight\":4,\"image\":\"/no/such.png\",\"scene\":1}",
                "return: void"); // no image: nothing is sent
        assertFalse(out, out.contains("WXEntryActivity"));
        app.startActivity(new Intent(app, WXEntryActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); // not from WeChat
        // Opening the app's own WXEntryActivity without a share result must neither call back nor
        // start the stub.
        out = console.idle();
        assertFalse(out, out.contains("wechatShareCallback") || out.contains("WXEntryActivity"));
        // The answer code -2 reaches Unity unchanged, and the game activity is back on top.
        out = console.exec("wechat answer -2");
        assertTrue(out, out.contains("LCMCallback.wechatShareCallback(-2)"));
        assertTrue(out, out.contains("activity: com.melteza.android.unity3d.LCMUnitySDKActivity"));
    }

    @Test
    public void menubarShowsHidesMovesAndOpensItsEntries() throws Exception {
        // Showing prints the bar's entries; location 3 is then checked as bottom right gravity
        // after a hide and show.
        has("setMenuToolBarVisibility TRUE", "工具");
        has("setMenuyToolBarLocation 3", "客服");
        // The bar is looked up once by its tag and read again after hiding and showing.
        ViewGroup bar = (ViewGroup) console.topActivity().getWindow().getDecorView().findViewWithTag("lcm_menubar");
        String out = console.exec("setMenuToolBarVisibility FALSE");
        assertFalse(out, out.contains("客服"));
        has("setMenuToolBarVisibility TRUE", "客服");
        assertEquals(Gravity.BOTTOM | Gravity.RIGHT, ((FrameLayout.LayoutParams) bar.getLayoutParams()).gravity);
        // The first child opens CustomerServiceProvider and the second LCMTools, seen as the next
        // activities started on the application.
        bar.getChildAt(0).performClick();
        assertEquals("com.sydelix.lcm.customerserviceprovider.CustomerServiceProvider",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        bar.getChildAt(1).performClick();
        assertEquals("com.sydelix.lcm.sdk.tools.LCMTools", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void announcementAfterLoginOpensAndCloses() throws Exception {
        console.server().setPopUpAnnouncement("Maintenance at noon");
        // A pop-up announcement on the server makes login open its announce_view page in
        // WeakAccountActivity; back returns to the game activity.
        has("login", "WeakAccountActivity\n  WebView: http://localhost:" + console.server().getPort() + "/_announce_view?id=");
        has("back", "activity: com.melteza.android.unity3d.LCMUnitySDKActivity");
        final boolean[] dismissed = new boolean[1];
        // An announcement built directly shows the same activity, and onDismiss runs only once
        // back closes it.
        new LCMAnnouncement("/_announce_view?id=9", false, null).showDefaultUI(new LCMAnnouncement.AnnouncementCallback() {
            @Override
            public void onDismiss() {
                dismissed[0] = true;
            }
        });
        assertTrue(console.idle().contains("WeakAccountActivity"));
        assertFalse(dismissed[0]);
        console.exec("back");
        assertTrue(dismissed[0]);
    }

    @Test
    public void isNowSandBoxFollowsTheServerMode() throws Exception {
        has("isNowSandBox", "return: 0");
        final ServerConfig sandbox = ServerConfig.getInstance();
        // A new ServerConfig copies the current one's fields with mode PRODUCTION and registers
        // itself through setInstance in its instance initializer, so the next isNowSandBox reads
        // that mode.
        new ServerConfig(sandbox.getAppId(), sandbox.getWebUrl(), sandbox.getSslWebUrl(), sandbox.getWebHost(),
                sandbox.getRegion(), Ralnevan.ServerMode.PRODUCTION) {
            {
                setInstance(this);
            }
        };
        has("isNowSandBox", "return: 1");
    }

    private String push(String message) throws Exception {
        // Broadcasts to C2DMBaseReceiver with NOTIFICATION_ID s1 and, unless null, the message,
        // then returns what the console printed while idle.
        Intent push = new Intent(app, C2DMBaseReceiver.class).putExtra("NOTIFICATION_ID", "s1");
        app.sendBroadcast(message == null ? push : push.putExtra("NOTIFICATION_MESSAGE", message));
        return console.idle();
    }

    @Test
    public void pushReachesUnityWithQuotedMessageAndExtras() throws Exception {
        // The text is taken from a JSON message with its inner quotes still escaped, and the
        // extras go to Unity as a JSON string with NOTIFICATION_ID among them.
        String out = push("{\"message\":\"Gift \\\"ready\\\"\",\"pn_id\":\"7\"}");
        assertTrue(out, out.contains("LCMCallback.sendRemoteNotifiaction({\"message\":\"Gift \\\"ready\\\"\",\"extras\":\"{"));
        assertTrue(out, out.contains("\\\"NOTIFICATION_ID\\\":\\\"s1\\\""));
        // A plain message is passed as it is; a push with no message does not reach Unity at all.
        assertTrue(push("plain words").contains("sendRemoteNotifiaction({\"message\":\"plain words\",\"extras\""));
        assertFalse(push(null).contains("sendRemoteNotifiaction"));
    }

    @Test
    public void finishActivityFinishesTheStoredActivity() throws Exception {
        // the game activity's onDestroy ends the process (System.exit): keep this JVM for the test
        StartConsole.blockExit(true);
        try {
            String out = has("finishActivity", "last activity finished: com.melteza.android.unity3d.LCMUnitySDKActivity");
            assertTrue(out, out.contains("the process ended (exit 0)"));
        } finally {
            // Turned off in finally so the exit block does not outlast this test.
            StartConsole.blockExit(false);
        }
    }
}
