/*
 * Fetches the balance through a client that BalanceFactory builds for a new Account. Each success
 * or error is logged and then passed on unchanged to the caller's OnGetBalanceComplete.
 */
package com.ralnevan.android.bank;

import com.ralnevan.android.cn.widget.CNBalanceButton;
import com.ralnevan.android.jp.BalanceFactory;
import com.ralnevan.android.utils.MLog;

/**
 *  get balance
 */
public final class Account {

    private final static String TAG = "Account" ;


    /**
     * onComplete is used in both callbacks, so it must not be null. It is called once for each
     * result the client reports.
     */
    public static void getBalance(final CNBalanceButton.OnGetBalanceComplete onComplete) {
        BalanceFactory.createClient(new Account()).getBalance(new CNBalanceButton.OnGetBalanceComplete(){

			@Override
			public void onSuccess(CNBalanceButton.Balance balance) {
				MLog.d(TAG, "getBalance is successed! balance=" + balance.balance + ", limitation=" + balance.limitation + ", state=" + balance.state);
				onComplete.onSuccess(balance);
			}

			@Override
			public void onError(com.ralnevan.android.Error error) {
				MLog.e(TAG, "getBalance error:"+error.toString());
				onComplete.onError(error);
			}
        	
        });
    }

}
