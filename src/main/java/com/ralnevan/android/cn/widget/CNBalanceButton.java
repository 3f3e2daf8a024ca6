package com.ralnevan.android.cn.widget;

import org.json.JSONObject;

/**
 * The coin balance of the China bank: the balance record and the listener Account.getBalance
 * answers through.
 */
public final class CNBalanceButton {

	public interface OnGetBalanceComplete {
		public void onSuccess(Balance balance);
		public void onError(com.ralnevan.android.Error error);
	}

	/**
	 * The answer of BANK_CN_BALANCE_GET_BALANCE:
	 * {"balance","free","limitation","state","currency","show_balance"}.
	 */
	public static class Balance {
		/** paid coins */
		public int balance;
		/** free coins */
		public int free;
		public int limitation;
		public String state = "";
		public String currency = "";
		/** whether the game shows its coin button */
		public boolean showBalance = true;

		public static Balance createFromJson(JSONObject json) {
			Balance b = new Balance();
			b.balance = json.optInt("balance");
			b.free = json.optInt("free");
			b.limitation = json.optInt("limitation");
			b.state = json.optString("state");
			b.currency = json.optString("currency");
			b.showBalance = json.optBoolean("show_balance", true);
			return b;
		}

		@Override
		public String toString() {
			return "Balance{balance=" + balance + ", free=" + free + ", limitation=" + limitation
					+ ", state=" + state + ", currency=" + currency + ", showBalance=" + showBalance + "}";
		}
	}

	private CNBalanceButton() {
	}
}
