/*
 * Answers the JSON requests the platform code sends as text, choosing a handler by the integer
 * "method", which is the ordinal of an entry in one of the three enums below. callNative turns a
 * page-load error into an SDK session error, and callNativeCNLogin feeds tokens and app info into
 * the LoginController singleton before passing login events on to LCMSDK. sendSocialAPIRequest
 * parses a request, may first ask the user to confirm a purchase, and then post sends it on a
 * background thread. The deliver methods pop the listener stored under the request_id in
 * CallbackRegistry and call it on the main thread.
 */
package com.ralnevan.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ralnevan.android.bank.Debit;
import com.ralnevan.android.cn.widget.CNBalanceButton;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.RemoteNotification;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.HttpUtils;
import com.ralnevan.android.utils.MLog;
import com.sydelix.lcm.sdk.AppInfo;
import com.sydelix.lcm.sdk.LCMSDK;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The bridge the platform code calls with JSON requests ("method" = ordinal of one of the enums
 * below). No native library ships: each request is answered here on the Java side. Login
 * requests set the credentials and reach the SDK facade (LCMSDK); social API requests go to the
 * server's social API and their answers reach the listener registered in CallbackRegistry under
 * their request_id.
 */
public final class JNIProxy {

	private static final String TAG = "JNIProxy";
	private static final String SOCIAL_API_PATH = "/social/api";
	/**
	 * Used as both the connect timeout and the read timeout of each social API post, so one call
	 * can wait up to 30 000 ms per phase.
	 */
	private static final int TIMEOUT_MS = 30 * 1000;

	/** Social API requests; the ordinal travels as "method", the name as "api". */
	public enum SocialAPIs {
		/**
		 * Order matters: a request's "method" is an index into values(), so inserting or
		 * reordering entries changes which call a number means; for example, 7 is
		 * BANK_CN_BALANCE_GET_BALANCE.
		 */
		BANK_DEBIT_CREATE_TRANSACTION,
		BANK_DEBIT_CONTINUE_TRANSACTION,
		BANK_DEBIT_CANCEL_TRANSACTION,
		BANK_DEBIT_GET_TRANSACTION,
		BANK_DEBIT_GET_PENDING_TRANSACTIONS,
		BANK_DEBIT_OPEN_TRANSACTION,
		BANK_DEBIT_CLOSE_TRANSACTION,
		BANK_CN_BALANCE_GET_BALANCE,
		COMMON_REMOTENOTIFICATION_UPDATE_TOKEN,
	}

	/** Login requests of callNativeCNLogin. */
	public enum JPLoginFunctions {
		/**
		 * Ordinal 0 is SET_USER_ID and 5 is ON_LOGIN_REQUIRED; callNativeCNLogin rejects any
		 * number outside 0..5.
		 */
		SET_USER_ID,
		PARSE_CREDENTIALS_INFO,
		PARSE_APP_INFO,
		ON_TOKEN_UPDATED,
		DELETE_USER_SESSION,
		ON_LOGIN_REQUIRED,
	}

	/** Requests of callNative. */
	public enum NativeFunctions {
		/**
		 * Only ordinal 0 is handled; callNative logs any other number and still returns "".
		 */
		WEBVIEW_DIALOG_ON_ERROR,
	}

	private JNIProxy() {
	}

	/***********************************************************
	 * callNative
	 ***********************************************************/

	/**
	 * WEBVIEW_DIALOG_ON_ERROR {"error":{"code","description"}}: a platform page failed to load;
	 * the game gets onSessionError.
	 *
	 * @return "" (no value)
	 */
	public static String callNative(String json) {
		MLog.v(TAG, "callNative " + json);
		try {
			JSONObject obj = new JSONObject(json);
			// Gives -1 when "method" is missing or not numeric, which matches no ordinal and ends
			// in the warning branch.
			int method = obj.optInt("method", -1);
			if (method == NativeFunctions.WEBVIEW_DIALOG_ON_ERROR.ordinal()) {
				// errorOf copes with a missing, textual or object error, so the SDK gets an Error
				// in every case.
				LCMSDK.onPlatformSessionError(errorOf(obj.opt("error")));
			} else {
				MLog.w(TAG, "callNative: unknown method " + method);
			}
		} catch (JSONException e) {
			MLog.e(TAG, "callNative: bad request " + json, e);
		}
		// The result is "" even for a bad request, so callers cannot tell success from failure
		// here.
		return "";
	}

	/***********************************************************
	 * callNativeCNLogin
	 ***********************************************************/

	/**
	 * Login requests of the China login controller and login flow:
	 * SET_USER_ID {"user_id"}, PARSE_CREDENTIALS_INFO {"credentials_info"},
	 * PARSE_APP_INFO {"app_info"}, ON_TOKEN_UPDATED {"token","token_secret","expires_in","app_info"},
	 * DELETE_USER_SESSION, ON_LOGIN_REQUIRED.
	 *
	 * @return "true" when the request was handled, "false" otherwise
	 */
	public static String callNativeCNLogin(String json) {
		MLog.v(TAG, "callNativeCNLogin " + json);
		JSONObject obj;
		try {
			obj = new JSONObject(json);
		} catch (JSONException e) {
			MLog.e(TAG, "callNativeCNLogin: bad request " + json, e);
			return "false";
		}
		int method = obj.optInt("method", -1);
		JPLoginFunctions[] functions = JPLoginFunctions.values();
		// Bounds check before indexing values(), so an unknown number returns "false" instead of
		// throwing ArrayIndexOutOfBoundsException.
		if (method < 0 || method >= functions.length) {
			MLog.w(TAG, "callNativeCNLogin: unknown method " + method);
			return "false";
		}
		switch (functions[method]) {
		case SET_USER_ID:
			// the callers also give the id to Platform; nothing else keeps it
			MLog.d(TAG, "user id " + obj.optString("user_id"));
			return "true";
		case PARSE_CREDENTIALS_INFO:
			// Boolean.toString turns the helper's result into the "true"/"false" text this method
			// returns.
			return Boolean.toString(parseCredentialsInfo(obj.optString("credentials_info")));
		case PARSE_APP_INFO:
			return Boolean.toString(parseAppInfo(obj.optString("app_info")));
		case ON_TOKEN_UPDATED:
			// Returns "true" even when onTokenUpdated gives up for lack of a token.
			onTokenUpdated(obj);
			return "true";
		case DELETE_USER_SESSION:
			LCMSDK.onPlatformSessionDeleted();
			return "true";
		case ON_LOGIN_REQUIRED:
			LCMSDK.onPlatformLoginRequired();
			return "true";
		default:
			return "false";
		}
	}

	/**
	 * Sets the access token of credentialsInfo
	 * ({"credentials":{"token","tokenSecret","expiresIn"}}, the keys also at top level or as
	 * token_secret/expires_in/oauth_token/oauth_token_secret/oauth_expires_in) in the login
	 * controller.
	 */
	private static boolean parseCredentialsInfo(String credentialsInfo) {
		if (credentialsInfo == null || credentialsInfo.length() == 0) {
			MLog.e(TAG, "no credentials info");
			return false;
		}
		JSONObject json;
		try {
			json = new JSONObject(credentialsInfo);
		} catch (JSONException e) {
			MLog.e(TAG, "credentials info is no JSON object: " + credentialsInfo);
			return false;
		}
		// A missing or non-object "credentials" value makes the top-level object the source of the
		// keys, so both shapes are read.
		JSONObject credentials = json.optJSONObject("credentials");
		if (credentials == null) {
			credentials = json;
		}
		// firstString takes the first key that is present and not JSON null, in the order given;
		// {"token":"a","oauth_token":"b"} yields "a".
		String token = firstString(credentials, "token", "oauth_token");
		String tokenSecret = firstString(credentials, "tokenSecret", "token_secret", "oauth_token_secret");
		// Missing keys give 3600, and a zero or negative value is replaced by 3600 just below, so
		// the controller always gets a positive lifetime.
		int expiresIn = firstInt(credentials, 3600, "expiresIn", "expires_in", "oauth_expires_in");
		if (expiresIn <= 0) {
			expiresIn = 3600;
		}
		// An empty or missing token fails the whole parse even when a secret is present, and
		// nothing reaches the controller.
		if (token.length() == 0) {
			MLog.e(TAG, "credentials info without token");
			return false;
		}
		try {
			// An SDKException here means no controller was installed with
			// LoginController.setInstance.
			LoginController.getInstance().setAuthToken(token, tokenSecret, expiresIn);
		} catch (SDKException e) {
			MLog.e(TAG, "no login controller", e);
			return false;
		}
		return true;
	}

	/**
	 * Keeps the app info and gives its consumer key/secret to the login controller.
	 */
	private static boolean parseAppInfo(String appInfo) {
		// A null result from AppInfo.update makes the parse fail; otherwise the consumer keys are
		// read from the returned object.
		JSONObject json = AppInfo.update(appInfo);
		if (json == null) {
			return false;
		}
		String consumerKey = json.optString("consumer_key", "");
		String consumerSecret = json.optString("consumer_secret", "");
		// Without a consumer key the controller is left untouched, yet the method still reports
		// success.
		if (consumerKey.length() > 0) {
			try {
				LoginController.getInstance().setConsumerInfo(consumerKey, consumerSecret);
			} catch (SDKException e) {
				MLog.e(TAG, "no login controller", e);
			}
		}
		return true;
	}

	private static void onTokenUpdated(JSONObject obj) {
		String token = obj.optString("token", "");
		String tokenSecret = obj.optString("token_secret", "");
		// Unlike parseCredentialsInfo, a non-positive expires_in is only replaced where it is
		// passed to setAuthToken below.
		int expiresIn = obj.optInt("expires_in", 3600);
		String appInfo = obj.optString("app_info", "");
		// App info is applied first, even when the token turns out to be empty, so a new consumer
		// key is kept either way.
		if (appInfo.length() > 0) {
			parseAppInfo(appInfo);
		}
		if (token.length() == 0) {
			MLog.w(TAG, "token update without token");
			return;
		}
		try {
			LoginController controller = LoginController.getInstance();
			// a token the controller does not hold yet (the server's token-update command) is
			// set first, so signed requests and the social API use it
			if (!token.equals(controller.getAuthToken())) {
				controller.setAuthToken(token, tokenSecret, expiresIn > 0 ? expiresIn : 3600);
			}
		} catch (SDKException e) {
			MLog.e(TAG, "no login controller", e);
		}
		// Also reached when no controller exists, so the SDK hears of the new token even if it
		// could not be stored; the user id is "" when nobody is signed in.
		LCMSDK.onPlatformTokenUpdated(token, Platform.getInstance().getUserId());
	}

	/**
	 * Tries keys in order; a key whose value is JSON null counts as absent, so the next alias is
	 * tried, and "" comes back when none match.
	 */
	private static String firstString(JSONObject json, String... keys) {
		for (String key : keys) {
			if (json.has(key) && !json.isNull(key)) {
				return json.optString(key, "");
			}
		}
		return "";
	}

	/**
	 * Unlike firstString, the first present key wins even if its value is not numeric: optInt then
	 * returns fallback and the later keys are not tried.
	 */
	private static int firstInt(JSONObject json, int fallback, String... keys) {
		for (String key : keys) {
			if (json.has(key) && !json.isNull(key)) {
				return json.optInt(key, fallback);
			}
		}
		return fallback;
	}

	/***********************************************************
	 * sendSocialAPIRequest
	 ***********************************************************/

	/**
	 * Sends a social API request (a JSON object text with "request_id", "namespace", "method" and
	 * the call's own keys) to the server's social API in the background; the answer reaches the
	 * listener stored under request_id on the main thread. A purchase (create or continue of a
	 * transaction) is first confirmed by the user in a dialog; cancelling answers onCancel.
	 */
	public static void sendSocialAPIRequest(String json) {
		final JSONObject request;
		final int requestId;
		final SocialAPIs api;
		try {
			request = new JSONObject(json);
			// request_id may be a string or a number, since getString gives a number's text before
			// parseInt; a non-integer id lands in the catch and no listener is called.
			requestId = Integer.parseInt(request.getString("request_id"));
			int method = request.getInt("method");
			SocialAPIs[] apis = SocialAPIs.values();
			if (method < 0 || method >= apis.length) {
				// Thrown as JSONException only to reach the same catch, so an out-of-range method
				// is logged and dropped.
				throw new JSONException("unknown method " + method);
			}
			api = apis[method];
			// Adds the enum name as "api", so the request body carries the name next to the
			// ordinal.
			request.put("api", api.name());
		} catch (Exception e) {
			MLog.e(TAG, "sendSocialAPIRequest: bad request " + json, e);
			return;
		}

		String token = "";
		String url;
		try {
			// Without a controller the request still goes out, only with an empty token and so no
			// Authorization header (see post).
			token = LoginController.getInstance().getAuthToken();
		} catch (SDKException e) {
			MLog.w(TAG, "social api without login controller");
		}
		try {
			url = ServerConfig.getInstance().getWebUrl() + SOCIAL_API_PATH;
		} catch (SDKException e) {
			// Unlike a malformed request above, this failure still reaches the listener, because
			// the request id is known.
			deliverError(requestId, new Error(-1, "server is not set up"));
			return;
		}

		final String finalUrl = url;
		final String finalToken = token;
		Object listener = CallbackRegistry.getInstance().get(requestId);
		// Confirmation is asked only when the stored listener is the dialog kind; a plain
		// OnProcessTransactionComplete listener for the same call is posted at once.
		if ((api == SocialAPIs.BANK_DEBIT_CREATE_TRANSACTION || api == SocialAPIs.BANK_DEBIT_CONTINUE_TRANSACTION)
				&& listener instanceof Debit.OnProcessTransactionWithDialogComplete) {
			confirmPurchase(request, requestId, new Runnable() {
				@Override
				public void run() {
					post(finalUrl, finalToken, request, requestId);
				}
			});
		} else {
			post(finalUrl, finalToken, request, requestId);
		}
	}

	/**
	 * Asks the user to confirm a purchase; run goes on with it, cancel answers onCancel.
	 */
	private static void confirmPurchase(final JSONObject request, final int requestId, final Runnable proceed) {
		Activity current = Ralnevan.getCurrentActivity();
		if (current == null || current.isFinishing()) {
			// Falls back to the SDK's own activity when the platform's current one is missing or
			// finishing.
			current = LCMSDK.getLCMActivity();
		}
		final Activity activity = current;
		if (activity == null || activity.isFinishing()) {
			// nobody to ask: no purchase without the user's yes
			MLog.e(TAG, "no screen to confirm the purchase on");
			deliverCancel(requestId);
			return;
		}
		StringBuilder names = new StringBuilder();
		// Each "items" entry is read as {"item":{"name" or "id"},"quantity"}; two entries give
		// "Sword x2, Shield x1", and without the array the transaction_id is shown instead.
		JSONArray items = request.optJSONArray("items");
		if (items != null) {
			for (int i = 0; i < items.length(); i++) {
				JSONObject billingItem = items.optJSONObject(i);
				if (billingItem == null) {
					continue;
				}
				JSONObject item = billingItem.optJSONObject("item");
				if (names.length() > 0) {
					names.append(", ");
				}
				// An item object without name and id appends "", and a missing quantity counts as
				// 1.
				names.append(item == null ? "" : item.optString("name", item.optString("id")));
				names.append(" x").append(billingItem.optInt("quantity", 1));
			}
		} else {
			names.append(request.optString("transaction_id"));
		}
		String title = LCMSDK.text("lcm_purchase_confirm_title", "确认购买");
		String message = LCMSDK.text("lcm_purchase_confirm_message", "是否购买：%1$s？");
		// A one-element array so the anonymous listeners can change it; onCancel only reports a
		// cancel when neither button has answered.
		final boolean[] answered = new boolean[1];
		// The dialog is built and shown inside runOnMain rather than on the calling thread, which
		// may be any thread.
		LCMSDK.runOnMain(new Runnable() {
			@Override
			public void run() {
				AlertDialog dialog = new AlertDialog.Builder(activity)
						.setTitle(title)
						.setMessage(String.format(message, names.toString()))
						.setPositiveButton(LCMSDK.text("lcm_ok", "确定"), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface d, int which) {
								answered[0] = true;
								// proceed posts the request, so the purchase only goes out after
								// this positive answer.
								proceed.run();
							}
						})
						.setNegativeButton(LCMSDK.text("lcm_cancel", "取消"), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface d, int which) {
								answered[0] = true;
								deliverCancel(requestId);
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface d) {
								if (!answered[0]) {
									answered[0] = true;
									deliverCancel(requestId);
								}
							}
						}).create();
				try {
					// If show throws, the request counts as cancelled, so the listener still gets
					// an answer.
					dialog.show();
				} catch (RuntimeException e) {
					MLog.e(TAG, "cannot show the purchase confirmation", e);
					answered[0] = true;
					deliverCancel(requestId);
				}
			}
		});
	}

	private static void post(final String url, final String token, final JSONObject request, final int requestId) {
		MLog.v(TAG, "social api request: " + request);
		// Each request gets a new thread named after its id; nothing limits how many run at once.
		new Thread("social-api-" + requestId) {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setRequestMethod("POST");
					conn.setConnectTimeout(TIMEOUT_MS);
					conn.setReadTimeout(TIMEOUT_MS);
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
					// An empty or null token sends the request without an Authorization header.
					if (token != null && token.length() > 0) {
						conn.setRequestProperty("Authorization", "Bearer " + token);
					}
					byte[] body = request.toString().getBytes("UTF-8");
					// The fixed length is the byte count after UTF-8 encoding, so non-ASCII text
					// is counted correctly.
					conn.setFixedLengthStreamingMode(body.length);
					OutputStream out = conn.getOutputStream();
					out.write(body);
					out.close();
					int status = conn.getResponseCode();
					// Status 400 and up is read from the error stream, which may be null, giving
					// an empty answer.
					InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
					String answer = in == null ? "" : HttpUtils.readAll(in);
					MLog.v(TAG, "social api answer " + status + ": " + answer);
					// Any status other than 200 becomes an Error coded with the status: 503 gives
					// code 503 and "HTTP 503 " plus the body, and a 204 is treated as failure as
					// well.
					if (status != 200) {
						deliverError(requestId, new Error(status, "HTTP " + status + " " + answer));
						return;
					}
					// A 200 answer must be a JSON object; an "error" key wins over "result", and a
					// missing result gives the listener an empty object.
					JSONObject json = new JSONObject(answer);
					if (json.has("error")) {
						deliverError(requestId, errorOf(json.opt("error")));
					} else {
						JSONObject result = json.optJSONObject("result");
						deliverResult(requestId, result == null ? new JSONObject() : result);
					}
				} catch (IOException e) {
					MLog.e(TAG, "social api request failed: " + e);
					// Network failures and timeouts arrive as IOException and reach the listener
					// with code -1.
					deliverError(requestId, new Error(-1, e.toString()));
				} catch (JSONException e) {
					MLog.e(TAG, "social api answer unreadable: " + e);
					deliverError(requestId, new Error(-1, "bad answer: " + e.getMessage()));
				} finally {
					if (conn != null) {
						// disconnect runs on every path, including the early return for a non-200
						// status.
						conn.disconnect();
					}
				}
			}
		}.start();
	}

	/** {"code","description"} (object or its text) as an Error. */
	private static Error errorOf(Object error) {
		// Text that is not JSON becomes the description with code -1, null gives "unknown error",
		// and missing keys give code -1 and "".
		JSONObject json = null;
		if (error instanceof JSONObject) {
			json = (JSONObject) error;
		} else if (error != null) {
			try {
				json = new JSONObject(error.toString());
			} catch (JSONException e) {
				return new Error(-1, error.toString());
			}
		}
		if (json == null) {
			return new Error(-1, "unknown error");
		}
		return new Error(json.optInt("code", -1), json.optString("description", ""));
	}

	/***********************************************************
	 * Answers to the listeners (main thread)
	 ***********************************************************/

	private static void deliverCancel(final int requestId) {
		LCMSDK.runOnMain(new Runnable() {
			@Override
			public void run() {
				Object listener = CallbackRegistry.getInstance().pop(requestId);
				// Only the dialog-kind listener has onCancel; any other listener popped here gets
				// no call.
				if (listener instanceof Debit.OnProcessTransactionWithDialogComplete) {
					((Debit.OnProcessTransactionWithDialogComplete) listener).onCancel();
				}
			}
		});
	}

	private static void deliverError(final int requestId, final Error error) {
		LCMSDK.runOnMain(new Runnable() {
			@Override
			public void run() {
				Object listener = CallbackRegistry.getInstance().pop(requestId);
				// The listener's type picks the callback, checked in this order, so a listener
				// implementing several of these interfaces only gets the first match.
				if (listener instanceof CNBalanceButton.OnGetBalanceComplete) {
					((CNBalanceButton.OnGetBalanceComplete) listener).onError(error);
				} else if (listener instanceof Debit.OnProcessTransactionComplete) {
					((Debit.OnProcessTransactionComplete) listener).onError(error);
				} else if (listener instanceof Debit.OnProcessTransactionWithDialogComplete) {
					((Debit.OnProcessTransactionWithDialogComplete) listener).onError(error);
				} else if (listener instanceof RemoteNotification.OnUpdateRemoteNotificationTokenComplete) {
					((RemoteNotification.OnUpdateRemoteNotificationTokenComplete) listener).onError(error);
				} else {
					// Also reached when the listener was already popped by an earlier answer or
					// never registered.
					MLog.w(TAG, "no listener for request " + requestId + ": " + error);
				}
			}
		});
	}

	private static void deliverResult(final int requestId, final JSONObject result) {
		LCMSDK.runOnMain(new Runnable() {
			@Override
			public void run() {
				Object listener = CallbackRegistry.getInstance().pop(requestId);
				try {
					if (listener instanceof CNBalanceButton.OnGetBalanceComplete) {
						((CNBalanceButton.OnGetBalanceComplete) listener)
								.onSuccess(CNBalanceButton.Balance.createFromJson(result));
					} else if (listener instanceof Debit.OnProcessTransactionComplete) {
						Debit.OnProcessTransactionComplete l = (Debit.OnProcessTransactionComplete) listener;
						// A "transactions" array marks a list answer such as pending transactions:
						// onSuccess runs once per object entry, so an empty array gives no call.
						JSONArray list = result.optJSONArray("transactions");
						if (list != null) {
							// pending transactions: one answer per transaction
							for (int i = 0; i < list.length(); i++) {
								JSONObject t = list.optJSONObject(i);
								if (t != null) {
									l.onSuccess(transactionOf(t));
								}
							}
						} else {
							l.onSuccess(transactionOf(result));
						}
					} else if (listener instanceof Debit.OnProcessTransactionWithDialogComplete) {
						((Debit.OnProcessTransactionWithDialogComplete) listener).onSuccess(transactionOf(result));
					} else if (listener instanceof RemoteNotification.OnUpdateRemoteNotificationTokenComplete) {
						((RemoteNotification.OnUpdateRemoteNotificationTokenComplete) listener).onSuccess();
					} else {
						MLog.w(TAG, "no listener for request " + requestId);
					}
				} catch (JSONException e) {
					// A result that cannot become a Balance or Transaction is only logged, and the
					// listener, already popped, gets no answer.
					MLog.e(TAG, "social api result unreadable: " + result, e);
				}
			}
		});
	}

	private static Debit.Transaction transactionOf(JSONObject json) throws JSONException {
		// An answer without an items array gets an empty one, changing the passed object in place,
		// so the object handed to createFromJson always has the key.
		if (json.optJSONArray("items") == null) {
			json.put("items", new JSONArray());
		}
		return Debit.Transaction.createFromJson(json);
	}
}
