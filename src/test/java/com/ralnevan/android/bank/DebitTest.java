/*
 * Records each Debit callback as a line in answers through the shared Answer type. One approved
 * order goes through get, open, continue, close and cancel, then a create with no items and a
 * re-create follow; a console command comes after each call, and the whole record is checked in
 * call order at the end.
 */
package com.ralnevan.android.bank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ralnevan.android.Error;
import com.ralnevan.android.jp.BalanceFactory;
import com.ralnevan.standin.console.StartConsole;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The bank calls no Unity message reaches, made while the app runs logged in. */
@RunWith(RobolectricTestRunner.class)
public class DebitTest {

    private final List<String> answers = new ArrayList<String>();

    /**
     * Implements both callback interfaces so each call reports into one list: success as id and
     * state, cancel as a word, errors with their code.
     */
    private class Answer implements Debit.OnProcessTransactionComplete, Debit.OnProcessTransactionWithDialogComplete {
        public void onSuccess(Debit.Transaction t) { answers.add(t.getId() + " " + t.getState()); }
        public void onCancel() { answers.add("cancel"); }
        public void onError(Error e) { answers.add("error " + e.getCode()); }
    }

    @Test
    public void debitCallsReachTheBank() throws Exception {
        StartConsole console = StartConsole.open();
        try {
            try {
                // A plain Object as the client's owner must be refused with
                // UnsupportedOperationException.
                BalanceFactory.createClient(new Object());
                fail("only Account and JPBalanceButton may read the balance");
            } catch (UnsupportedOperationException expected) {
            }
            console.exec("initSDK");
            console.exec("click ralnevan_login_auto_btn");
            String id = console.server().approvePendingOrder(console.server().getUserIds().get(0), "com.standin.vc60");
            Debit.getTransaction(id, (Debit.OnProcessTransactionComplete) new Answer());
            console.exec("getBalance");
            Debit.openTransaction(id, new Answer());
            console.exec("getBalance");
            Debit.continueTransaction(id, new Answer());
            console.exec("click 确定");
            Debit.closeTransaction(id, new Answer());
            console.exec("getBalance");
            // Cancelling the closed transaction is answered with error 409.
            Debit.cancelTransaction(id, new Answer());
            console.exec("getBalance");
            // A create with no items, dismissed with 取消, answers cancel; re-creating and
            // confirming answers error 400.
            Debit.createTransaction(new ArrayList<Debit.BillingItem>(), "", new Answer());
            console.exec("click 取消");
            Debit.reCreateTransaction();
            console.exec("click 确定");
            assertEquals("[" + id + " authorized, " + id + " open, " + id + " open, " + id + " closed, error 409, cancel, error 400]",
                    answers.toString());
        } finally {
            console.close();
        }
    }
}
