/*
 * StandInServer sets the balances, orders and refusals the shell will meet and records what it
 * receives, while the LCMCallback lines in the console output are checked. Each test opens a new
 * console and closes it after; login() runs initSDK and the auto-login click, since purchases need
 * a logged-in user, and returns the server's first user id so a test can credit or approve orders
 * for it.
 */
package com.melteza.android.unity3d;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnevan.standin.StandInServer;
import com.ralnevan.standin.console.StartConsole;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Purchase, balance, order recovery and the real-name check, typed into the start console as Unity calls them. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    private static final String VC60 = "com.standin.vc60";
    private StartConsole console;
    private StandInServer server;

    @Before
    public void open() throws Exception {
        console = StartConsole.open();
        server = console.server();
    }

    @After
    public void close() {
        console.close();
    }

    private String login() throws Exception {
        console.exec("initSDK");
        String out = console.exec("click ralnevan_login_auto_btn");
        assertTrue(out, out.contains("LCMCallback.loginComplete("));
        // A new account has no approved order, so the first login reports no purchase.
        assertFalse(out, out.contains("purchaseSuccess"));
        return server.getUserIds().get(0);
    }

    private void has(String line, String expected) throws Exception {
        String out = console.exec(line);
        assertTrue(out, out.contains(expected));
    }

    @Test
    public void loginRecoversApprovedOrder() throws Exception {
        String uid = login();
        String order = server.approvePendingOrder(uid, VC60);
        // The next login recovers the approved order, using its order id as both SKU and orderID;
        // a second login must not report it again.
        has("login", "LCMCallback.purchaseSuccess({\"SKU\":\"" + order + "\",\"orderID\":\"" + order + "\",\"payType\":\"bank_debit\"})");
        String out = console.exec("login");
        assertFalse(out, out.contains("purchaseSuccess"));
    }

    @Test
    public void balanceIsPaidPlusFreeAndBankErrorHidesIt() throws Exception {
        String uid = login();
        server.creditBalance(uid, 30);
        // Balance is paid plus free: 30 credited and 20 free gives the 50 checked below.
        server.getAccount(uid).free = 20;
        has("refereshMoney", "LCMCallback.refreshBtn()");
        has("isShowMoneyBtn", "return: 1");
        has("getBalance", "return: 50");
        server.refuseSku(VC60, 410);
        has("refereshMoney", "LCMCallback.refreshBtn()");
        has("isShowMoneyBtn", "return: 0");
    }

    @Test
    public void purchaseGoesThroughTheBank() throws Exception {
        has("purchaseItem " + VC60 + " early", "NullPointerException");
        String uid = login();
        console.exec("setExtra u7 e7");
        has("purchaseItem " + VC60 + " m1", "是否购买：60 gems x1？");
        // No balance yet, so confirming m1 fails with BANK_ERROR 402.
        has("click 确定", "LCMCallback.purchaseFailure(Purchase error. \nerror: LCMError{errorType=BANK_ERROR, errorCode=402");
        console.exec("purchaseItem " + VC60 + " m2");
        // Crediting 60 between the request and the confirm is enough for m2, which becomes the
        // server's first transaction, txn-1.
        server.creditBalance(uid, 60);
        has("click 确定", "LCMCallback.purchaseSuccess({\"SKU\":\"" + VC60 + "\",\"orderID\":\"txn-1\",\"payType\":\"bank_debit\"})");
        // The order comment joins the purchase memo with the uid and ext given to setExtra.
        assertTrue(server.getOrderComment("txn-1").matches("\\{\"memo\":\"m2\",\"uid\":\"u7\",\"ext\":\"e7\"\\}"));
        server.creditBalance(uid, 1000);
        // an unknown SKU leaves the shell on the last bundle
        has("purchaseItem nosuch m3", "LCMCallback.purchaseSuccess({\"SKU\":\"com.standin.vc980\",\"orderID\":\"\",\"payType\":\"\"})");
        server.refuseSku(VC60, 410);
        // A 410 refusal while reading the wallet is reported as purchaseOff, and a 406 as
        // purchaseIntercept.
        has("purchaseItem " + VC60 + " m4", "LCMCallback.purchaseOff(GetWallet error.");
        server.refuseSku(VC60, 406);
        has("purchaseItem " + VC60 + " m5", "LCMCallback.purchaseIntercept(GetWallet error.");
    }
}
