package com.sydelix.lcm.sdk.bank;

import android.app.Activity;

import com.ralnevan.android.bank.Account;
import com.ralnevan.android.cn.widget.CNBalanceButton;
import com.sydelix.lcm.sdk.LCMError;

/**
 * The user's coins at the bank: paid and free balance, read through bank.Account.
 */
public class Wallet {

	public interface WalletCallback {
		void onComplete(Wallet wallet, LCMError error);
	}

	public interface OnShowBalanceCallback {
		void onComplete(Wallet wallet, boolean showBalance, LCMError error);
	}

	private final int mPaidBalance;
	private final int mFreeBalance;
	private final String mCurrency;

	Wallet(CNBalanceButton.Balance balance) {
		mPaidBalance = balance.balance;
		mFreeBalance = balance.free;
		mCurrency = balance.currency;
	}

	/**
	 * Asks the bank for the current balance; the answer comes on the main thread.
	 */
	public static void getCurrentBalance(Activity activity, final WalletCallback callback) {
		Account.getBalance(new CNBalanceButton.OnGetBalanceComplete() {
			@Override
			public void onSuccess(CNBalanceButton.Balance balance) {
				callback.onComplete(new Wallet(balance), null);
			}

			@Override
			public void onError(com.ralnevan.android.Error error) {
				callback.onComplete(null, LCMError.fromPlatformError(LCMError.ErrorType.BANK_ERROR, error));
			}
		});
	}

	/**
	 * Asks the bank for the balance and whether the game shows it (the coin button).
	 */
	public static void isShowBalance(Activity activity, final OnShowBalanceCallback callback) {
		Account.getBalance(new CNBalanceButton.OnGetBalanceComplete() {
			@Override
			public void onSuccess(CNBalanceButton.Balance balance) {
				callback.onComplete(new Wallet(balance), balance.showBalance, null);
			}

			@Override
			public void onError(com.ralnevan.android.Error error) {
				callback.onComplete(null, false,
						LCMError.fromPlatformError(LCMError.ErrorType.BANK_ERROR, error));
			}
		});
	}

	public int getPaidBalance() {
		return mPaidBalance;
	}

	public int getFreeBalance() {
		return mFreeBalance;
	}

	public String getCurrency() {
		return mCurrency;
	}

	@Override
	public String toString() {
		return "Wallet{paidBalance=" + mPaidBalance + ", freeBalance=" + mFreeBalance + ", currency=" + mCurrency + "}";
	}
}
