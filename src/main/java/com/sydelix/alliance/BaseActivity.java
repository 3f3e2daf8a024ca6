/*
 * Base for payment activities that ask a server for an order's outcome after a payment and hand
 * the result back to the caller. onCreate fills the domain placeholder of the query URL from
 * RalnevanAlliance.COOKIE_DOMAIN and gets the subclass's continue-pay flag. sendQueryOrderRequest
 * calls queryOrderResult, which fetches JSON, maps it to a result code and keeps the first
 * non-empty "ex" value in a field. On success or failure it closes the paying dialog, sets result
 * 9001 carrying "ex" and shows an alert whose confirm button finishes the activity. Any other code
 * is retried once after five seconds.
 */
package com.sydelix.alliance;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.sydelix.alliance.utils.AllianceMLog;
import com.sydelix.alliance.utils.HttpRequestHelper;
import com.sydelix.alliance.utils.RalnevanResource;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseActivity extends Activity {

	public static final String TAG = "BaseActivity";

	// 是否submit再次支付
	private final String CONTINUE_PAY = "1";

	// 支付界面返回码
	private final int MOBAGEPAY_RESULT = 9001;
	/**
	 * The <domain> token is replaced in onCreate only when COOKIE_DOMAIN is non-null; otherwise
	 * the literal token stays in the URL.
	 */
	protected String QUERY_ORDER_RESULT_URL = "http://pay.<domain>/pay/orderquery.do";

	// 查询订单结果码
	// code为1，支付成功，无需再次查询
	// code为2，显示支付失败
	// 其他结果（包括缺少code或ex、网络错误），5秒后再次查询一次
	private final int QUERY_ORDER_NETWORK_ERROR = -6;
	/**
	 * Negative values are set locally by queryOrderResult, while 1 and 2 come from the server's
	 * code field. sendQueryOrderRequest treats every value other than 1 and 2 the same way.
	 */
	private final int QUERY_ORDER_EX_ERROR = -5;
	private final int QUERY_ORDER_CODE_ERROR = -4;
	private final int QUERY_ORDER_NO_EX = -3;
	private final int QUERY_ORDER_NO_CODE = -2;
	private final int QUERY_ORDER_FAILED = -1;
	private final int QUERY_ORDER_SUCCESS = 1;
	private final int QUERY_ORDER_REMOTE_FAILURE = 2;

	// 支付中对话框ID
	protected static final int PAYING_DIALOG = 0;

	protected String continuePay;
	/**
	 * Holds the first non-empty ex the server returns; later responses do not overwrite it. It is
	 * sent back as the "ex" extra.
	 */
	protected String ex = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This has to run before any query, because queryOrderResult builds its URL from the field
		// as rewritten here.
		if (RalnevanAlliance.COOKIE_DOMAIN != null) {
			QUERY_ORDER_RESULT_URL = QUERY_ORDER_RESULT_URL.replace("<domain>",
					RalnevanAlliance.COOKIE_DOMAIN);
		}

		continuePay = getContinuePay();
		AllianceMLog.d(TAG, "continuePay:" + continuePay);
	}

	protected abstract String getContinuePay();

	/**
	 * The ex check runs after the code check and can override it. A response with code 1 but no ex
	 * field yields -3, so the caller retries. A failing getString for ex yields -5 regardless of
	 * code.
	 */
	protected int queryOrderResult(String orderId) {
		int remoteResult;

		HttpRequestHelper hrh = new HttpRequestHelper();
		String url = QUERY_ORDER_RESULT_URL + "?order_id=" + orderId
				+ "&type=1";
		AllianceMLog.d(TAG, "queryOrderResult url:" + url);
		try {
			JSONObject resp = hrh.sendRequestAndReturnJson(url);
			AllianceMLog.d(TAG, "queryOrderResult resp:" + resp);
			if (resp.has("code")) {
				try {
					remoteResult = resp.getInt("code");
				} catch (JSONException e) {
					e.printStackTrace();
					remoteResult = QUERY_ORDER_CODE_ERROR;
				}
			} else {
				remoteResult = QUERY_ORDER_NO_CODE;
			}
			if (resp.has("ex")) {
				if (ex == null || ex.length() < 1) {
					try {
						ex = resp.getString("ex");
					} catch (JSONException e) {
						e.printStackTrace();
						remoteResult = QUERY_ORDER_EX_ERROR;
					}
				}
			} else {
				remoteResult = QUERY_ORDER_NO_EX;
			}
		} catch (JSONException e) {
			remoteResult = QUERY_ORDER_NETWORK_ERROR;
		} catch (IOException e) {
			remoteResult = QUERY_ORDER_NETWORK_ERROR;
		}
		return remoteResult;

	}

	/**
	 * isSecondTime limits polling to two queries. A first unclear result sleeps five seconds,
	 * blocking the calling thread, then calls this method again with true. A second unclear result
	 * is reported as paid but to be checked later, without the continue-pay extra.
	 */
	protected void sendQueryOrderRequest(final String orderId,
			final boolean isSecondTime) {
		int result = queryOrderResult(orderId);
		if (QUERY_ORDER_SUCCESS == result) {
			dismissDialogIfExist(PAYING_DIALOG);
			Intent intent = new Intent();
			intent.putExtra("ex", ex);
			// isContinuePay is added only on this success path, and only when the subclass
			// returned "1".
			if (CONTINUE_PAY.equals(continuePay)) {
				intent.putExtra("isContinuePay", true);
			}
			BaseActivity.this.setResult(MOBAGEPAY_RESULT, intent);
			showAlertDialog(BaseActivity.this, RalnevanResource.getInstance()
					.getString("ralnevan_native_pay_pay_succeed"));
		} else if (QUERY_ORDER_REMOTE_FAILURE == result) {
			dismissDialogIfExist(PAYING_DIALOG);
			showAlertDialog(BaseActivity.this, RalnevanResource.getInstance()
					.getString("ralnevan_native_pay_pay_failed"));
		} else {
			if (isSecondTime) {
				dismissDialogIfExist(PAYING_DIALOG);
				Intent intent = new Intent();
				intent.putExtra("ex", ex);
				BaseActivity.this.setResult(MOBAGEPAY_RESULT, intent);
				showAlertDialog(
						BaseActivity.this,
						RalnevanResource
								.getInstance()
								.getString(
										"ralnevan_native_pay_pay_succeed_and_check_later"));
			} else {
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				sendQueryOrderRequest(orderId, true);
			}
		}
	}

	/**
	 * Only PAYING_DIALOG is built. The user cannot cancel it, so it stays up until
	 * dismissDialogIfExist closes it.
	 */
	protected Dialog onCreateDialog(int dialogId) {
		Dialog result = null;
		switch (dialogId) {
		case PAYING_DIALOG:
			ProgressDialog waitingDialog = new ProgressDialog(BaseActivity.this);
			waitingDialog.setMessage(RalnevanResource.getInstance().getString(
					"ralnevan_native_pay_paying"));
			waitingDialog.setCancelable(false);
			result = waitingDialog;
			break;
		default:
			result = null;
		}
		return result;
	}

	protected void dismissDialogIfExist(int dialogId) {
		try {
			// dismissDialog throws when the dialog was never shown. Swallowing the exception lets
			// callers dismiss without checking first.
			dismissDialog(dialogId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void showAlertDialog(Context context, final String msg) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(RalnevanResource.getInstance().getString(
				"ralnevan_native_pay_tips"));
		builder.setMessage(msg);
		builder.setPositiveButton(RalnevanResource.getInstance().getString(
				"ralnevan_native_pay_confirm"),

		new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				// Finishing here returns whatever result was set before the alert, or none on the
				// failure path.
				BaseActivity.this.finish();
			}
		});
		// Showing is posted to the UI thread, so this method can be called from a worker thread
		// such as one running the query.
		runOnUiThread(new Runnable() {
			public void run() {
				builder.show();
			}
		});
	}
}
