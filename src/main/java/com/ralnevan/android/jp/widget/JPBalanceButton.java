package com.ralnevan.android.jp.widget;

/**
 * Named by BalanceFactory as one of the two classes allowed to read the coin balance. This build
 * has no Japan balance button; the China bank reads the balance through bank.Account.
 */
public final class JPBalanceButton {

	private JPBalanceButton() {
	}
}
