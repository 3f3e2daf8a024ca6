package com.sydelix.lcm.sdk.bank;

import android.app.Activity;

import com.ralnevan.android.bank.Debit;
import com.ralnevan.android.bank.ItemData;
import com.ralnevan.android.utils.MLog;
import com.sydelix.lcm.sdk.AppInfo;
import com.sydelix.lcm.sdk.LCMError;
import com.sydelix.lcm.sdk.LCMSDK;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A virtual-currency bundle the game sells: its sku, name and value in coins, from the VC bundle
 * list of the login's app info. purchase buys it through the bank (Debit).
 */
public class VCBundle {

	private static final String TAG = "VCBundle";
	/** The payType reported for a purchase through the bank. */
	private static final String PAY_TYPE = "bank_debit";

	public interface VCBundleCallback {
		void onComplete(List<VCBundle> vcBundles, LCMError error);
	}

	public interface PurchaseCallback {
		void onComplete(Wallet wallet, JSONObject payInfo, String memo, LCMError error);
	}

	private final String mSku;
	private final String mName;
	private final int mValue;
	private final String mDescription;

	VCBundle(JSONObject json) {
		mSku = json.optString("sku");
		mName = json.optString("name");
		mValue = json.optInt("value");
		mDescription = json.optString("description");
	}

	/**
	 * The bundles of the login's app info; an error when the app info has no list (no login yet).
	 */
	public static void getAsList(Activity activity, VCBundleCallback callback) {
		JSONArray list = AppInfo.getVCBundles();
		if (list == null) {
			callback.onComplete(null, new LCMError(LCMError.ErrorType.BANK_VCBUNDLE_NOT_AVAILABLE));
			return;
		}
		List<VCBundle> bundles = new ArrayList<VCBundle>();
		for (int i = 0; i < list.length(); i++) {
			JSONObject json = list.optJSONObject(i);
			if (json != null) {
				bundles.add(new VCBundle(json));
			}
		}
		callback.onComplete(bundles, null);
	}

	public String getSku() {
		return mSku;
	}

	/** The coins the bundle is worth. */
	public int getValue() {
		return mValue;
	}

	/**
	 * The comment a purchase sends with its transaction: the game's memo and the values of
	 * LCMSDK.setExtra.
	 */
	static String buildComment(String memo) {
		JSONObject comment = new JSONObject();
		try {
			comment.put("memo", memo == null ? "" : memo);
			comment.put("uid", LCMSDK.getExtraUid() == null ? "" : LCMSDK.getExtraUid());
			comment.put("ext", LCMSDK.getExtraExt() == null ? "" : LCMSDK.getExtraExt());
		} catch (JSONException e) {
			MLog.e(TAG, "buildComment", e);
		}
		return comment.toString();
	}

	/**
	 * The memo of a transaction's comment ("" when the comment is not one of ours).
	 */
	private static String memoOf(String comment) {
		try {
			return new JSONObject(comment).optString("memo");
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The payInfo handed to the game for a closed transaction: orderId, payType,
	 * developerPayload (the memo) and sku.
	 */
	public static JSONObject payInfoOf(Debit.Transaction transaction) {
		JSONObject payInfo = new JSONObject();
		try {
			payInfo.put("orderId", transaction.getId());
			payInfo.put("payType", PAY_TYPE);
			payInfo.put("developerPayload", memoOf(transaction.getComment()));
			if (transaction.getItems() != null && transaction.getItems().size() > 0
					&& transaction.getItems().get(0).getItem() != null) {
				payInfo.put("sku", transaction.getItems().get(0).getItem().getId());
			}
		} catch (JSONException e) {
			MLog.e(TAG, "payInfoOf", e);
		}
		return payInfo;
	}

	/**
	 * Buys this bundle: creates a bank transaction for it, closes it (the bank credits the
	 * bundle), then reads the new balance. The callback gets the wallet and payInfo
	 * (orderId = transaction id, payType), or an error.
	 */
	public void purchase(final Activity activity, final String memo, final PurchaseCallback callback) {
		ItemData item = new ItemData();
		item.setId(mSku);
		item.setName(mName);
		item.setPrice(mValue);
		item.setDescription(mDescription);
		Debit.BillingItem billingItem = new Debit.BillingItem();
		billingItem.setItem(item);
		billingItem.setQuantity(1);
		ArrayList<Debit.BillingItem> items = new ArrayList<Debit.BillingItem>();
		items.add(billingItem);

		MLog.d(TAG, "purchase " + mSku);
		Debit.createTransaction(items, buildComment(memo), new Debit.OnProcessTransactionWithDialogComplete() {
			@Override
			public void onSuccess(Debit.Transaction transaction) {
				MLog.d(TAG, "transaction created: " + transaction.getId() + " state=" + transaction.getState());
				Debit.closeTransaction(transaction.getId(), new Debit.OnProcessTransactionComplete() {
					@Override
					public void onSuccess(final Debit.Transaction closed) {
						MLog.d(TAG, "transaction closed: " + closed.getId() + " state=" + closed.getState());
						final JSONObject payInfo = payInfoOf(closed);
						Wallet.getCurrentBalance(activity, new Wallet.WalletCallback() {
							@Override
							public void onComplete(Wallet wallet, LCMError error) {
								callback.onComplete(wallet, payInfo, memo, error);
							}
						});
					}

					@Override
					public void onError(com.ralnevan.android.Error error) {
						callback.onComplete(null, null, memo,
								LCMError.fromPlatformError(LCMError.ErrorType.BANK_ERROR, error));
					}
				});
			}

			@Override
			public void onCancel() {
				callback.onComplete(null, null, memo, new LCMError(LCMError.ErrorType.BANK_PURCHASE_CANCEL));
			}

			@Override
			public void onError(com.ralnevan.android.Error error) {
				callback.onComplete(null, null, memo,
						LCMError.fromPlatformError(LCMError.ErrorType.BANK_ERROR, error));
			}
		});
	}

	@Override
	public String toString() {
		return "VCBundle{sku=" + mSku + ", name=" + mName + ", value=" + mValue + "}";
	}
}
