/*
 * With the server's real-name flag at 1, a purchase first opens the server's /_real_name page, and
 * backing out still reaches the purchase question, whose cancel gives BANK_PURCHASE_CANCEL. With
 * the flag at 2 and a fresh login, backing out of the page ends the purchase with
 * REAL_NAME_CANCEL. The console is closed in finally so a failed check still releases it.
 */
package com.melteza.android.unity3d;

import static org.junit.Assert.assertTrue;

import com.ralnevan.standin.StandInServer;
import com.ralnevan.standin.console.StartConsole;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An account that must register its real name goes through the server's page before paying (own JVM: one app). */
@RunWith(RobolectricTestRunner.class)
public class RealNameTest {

    @Test
    public void realNameComesBeforePurchase() throws Exception {
        StartConsole console = StartConsole.open();
        try {
            StandInServer server = console.server();
            server.setRealNameFlag(1);
            console.exec("initSDK");
            console.exec("click ralnevan_login_auto_btn");
            // The page is shown before any confirm question appears.
            String out = console.exec("purchaseItem com.standin.vc60 m1");
            assertTrue(out, out.contains("WebView: http://localhost:" + server.getPort() + "/_real_name"));
            out = console.exec("back");
            assertTrue(out, out.contains("是否购买：60 gems x1？"));
            out = console.exec("click 取消");
            assertTrue(out, out.contains("errorType=BANK_PURCHASE_CANCEL"));
            server.setRealNameFlag(2);
            console.exec("login");
            console.exec("purchaseItem com.standin.vc60 m2");
            out = console.exec("back");
            assertTrue(out, out.contains("LCMCallback.purchaseFailure(GetWallet error. \nerror: LCMError{errorType=REAL_NAME_CANCEL,"));
        } finally {
            console.close();
        }
    }
}
