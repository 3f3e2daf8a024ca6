/*
 * Hosts the Unity player and bridges it to the LCM SDK. onCreate publishes itself as the static
 * instance and to UnityProxy, builds one event handler and a user-change listener, then starts SDK
 * initialisation with that handler. SDK callbacks become UnityProxy calls. Login stores the user
 * and token, loads the VC bundle list, recovers orders and refreshes the balance fields. purchase
 * and realPurchase read the bundle list, which is only assigned in login's bundle callback. Most
 * lifecycle callbacks are passed on to the matching LCMSDK method.
 */
package com.melteza.android.unity3d;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.sydelix.lcm.LCMApplication;
import com.sydelix.lcm.sdk.LCMError;
import com.sydelix.lcm.sdk.LCMInitializer;
import com.sydelix.lcm.sdk.LCMSDK;
import com.sydelix.lcm.sdk.activation.LCMActivation;
import com.sydelix.lcm.sdk.announcement.LCMAnnouncement;
import com.sydelix.lcm.sdk.bank.VCBundle;
import com.sydelix.lcm.sdk.bank.Wallet;
import com.sydelix.lcm.sdk.tools.LCMTools;
import com.sydelix.lcm.sdk.update.LCMUpdater;
import com.sydelix.lcm.sdk.user.User;
import com.melteza.android.unity3d.util.Base64;
import com.melteza.android.unity3d.util.Base64DecoderException;
import com.unity3d.player.UnityPlayerActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class LCMUnitySDKActivity extends UnityPlayerActivity {
	// 获取日志TAG,用于查看打印的Log,便于调试
	private String TAG = LCMUnitySDKActivity.class.getSimpleName();
	/**
	 * Set to the activity in onCreate and copied into UnityProxy.activity, so static callers reach
	 * the most recently created activity.
	 */
	public static LCMUnitySDKActivity instance = null;

	/**
	 * Filled by casting getApplication() in onCreate, so the application class must be an
	 * LCMApplication or that cast throws.
	 */
	private LCMApplication lcmApplication;

	/**
	 * Replaced on every onLoginComplete and onSessionUpdate, together with nowAccessToken.
	 */
	private User mUser;
	private String nowAccessToken;
	/**
	 * Replaced each time the post-login bundle fetch succeeds; realPurchase searches it by SKU.
	 */
	private List<VCBundle> vcBundleList;
	/**
	 * Shared with realPurchase's wallet and purchase callbacks, which read this field when they
	 * run, not when they were created.
	 */
	private VCBundle vcBundle;
	/**
	 * 1 only when the balance check returned no error and showBalance was true, otherwise 0;
	 * total_now holds paid plus free balance, e.g. 120 paid and 30 free give 150.
	 */
	public int isShowMoney;
	public int total_now;

	// event handler,初始化完成后通过此接口返回结果通知用户
	public LCMSDK.EventHandler lcmEventHandler;
	/**
	 * Kept so a later init failure can dismiss the previous retry dialog before building a new
	 * one.
	 */
	private Dialog sampleOnSessionErrorDialog;
	/**
	 * The last* strings hold the formatted text of the latest error, session update and remote
	 * message.
	 */
	private String lastOnSessionError;
	private String lastOnSessionUpdate;
	private String lastOnRemoteMessage;

	// LCM SDK 支持的android权限
	private Map<String, Boolean> map = new HashMap<String, Boolean>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.e(TAG, "onCreate called");

		// Every listed permission is entered with the value true before super.onCreate runs.
		map.put(android.Manifest.permission.READ_PHONE_STATE, true);
		map.put(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		map.put(android.Manifest.permission.READ_EXTERNAL_STORAGE, true);
		map.put(android.Manifest.permission.INTERNET, true);
		map.put(android.Manifest.permission.GET_ACCOUNTS, true);
		map.put(android.Manifest.permission.ACCESS_COARSE_LOCATION, true);
		map.put(android.Manifest.permission.ACCESS_FINE_LOCATION, true);

		instance = this;
		UnityProxy.activity = instance;
		super.onCreate(savedInstanceState);
		// Registration runs after super.onCreate and passes the instance set just above.
		WechatShare.instance.regToWechat(instance);
		lcmApplication = (LCMApplication) getApplication();

		// Kept in a field because the retry dialog hands this same handler to LCMSDK.init again.
		lcmEventHandler = new LCMSDK.EventHandler() {

			// quote escapes each value and wraps it in quotes, so message hi with extras {}
			// becomes {"message":"hi","extras":"{}"} before it goes to UnityProxy.
			@Override
			public void onRemoteMessage(String message, String extras) {
				// 以JSON字符串形式转发给Unity
				lastOnRemoteMessage = "{\"message\":" + JSONObject.quote(message)
						+ ",\"extras\":" + JSONObject.quote(extras) + "}";
				Log.d(TAG, lastOnRemoteMessage);
				UnityProxy.sendRemoteNotifiaction(lastOnRemoteMessage);
			}

			// With no error the splash is hidden and processing continues. Otherwise any open
			// retry dialog is dismissed and a new one is built on the UI thread.
			@Override
			public void onInitComplete(LCMInitializer lcmInitializer) {
				LCMError error = lcmInitializer.getLcmError();
				if (error == null) {
					lcmInitializer.hideSplash();
					lcmInitializer.continueProcessing();
				} else {
					dismissOnSessionErrorDialog();
					lastOnSessionError = "errorCode: " + error.getErrorCode()
							+ "\nerrorMsg: " + error.getErrorMsg()
							+ "\nerrorType: " + error.getErrorType();
					Log.e(TAG, lastOnSessionError);
					runOnUiThread(new Runnable() {
						public void run() {
							String msg = "网络连接失败，是否重试？";
							// AUTH_STORE_ACCOUNT_ERROR gets the initialisation wording, and every
							// other error type gets the network wording.
							if (error.getErrorType() == LCMError.ErrorType.AUTH_STORE_ACCOUNT_ERROR) {
								msg = "初始化失败，是否重试？";
							}
							try {
								sampleOnSessionErrorDialog = new AlertDialog.Builder(
										LCMUnitySDKActivity.this).setTitle("提示")
										.setMessage(msg)
										.setPositiveButton(
												"是",
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														// Retrying uses the two-argument init with the same
														// handler, so the next result arrives back in
														// onInitComplete.
														LCMSDK.init(LCMUnitySDKActivity.this,
																lcmEventHandler);
														dialog.dismiss();
													}
												})
										.setNegativeButton(
												"否",
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														// Declining closes the dialog and finishes the
														// activity, which leads to onDestroy.
														dialog.dismiss();
														// 初始化有报错时，游戏可以直接退出
														finish();
													}
												}).create();
								// Not cancelable, so the back key and outside touches cannot close
								// it. The user has to pick one of the two buttons.
								sampleOnSessionErrorDialog.setCancelable(false);
								sampleOnSessionErrorDialog.show();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
			}

			@Override
			public void onSessionError(LCMError error) {
				lastOnSessionError = "errorCode: " + error.getErrorCode()
						+ "\nerrorMsg: " + error.getErrorMsg() + "\nerrorType: "
						+ error.getErrorType();
				Log.e(TAG, lastOnSessionError);
				// Four error types map to their own UnityProxy calls. Any other type falls through
				// to sendSessionError.
				if (error.getErrorType() == LCMError.ErrorType.AUTH_SESSION_OCCUPIED){
					UnityProxy.sendSessionOccupied();
				} else if (error.getErrorType() == LCMError.ErrorType.AUTH_CREDENTIAL_NO_GOOGLE_ACCOUNT) {
					UnityProxy.sendSessionNeedGoogle();
				} else if (error.getErrorType() == LCMError.ErrorType.AUTH_USER_FREEZE_TEMPORARY) {
					UnityProxy.sendSessionFreenzeTemp();
				} else if (error.getErrorType() == LCMError.ErrorType.AUTH_USER_FREEZE_PERMANENT) {
					UnityProxy.sendSessionFreenzePerm();
				} else {
					UnityProxy.sendSessionError();
				}
			}

			@Override
			public void onSessionUpdate(String accessToken, User user) {
				// The token is split on a literal dot, since split takes a regex. Only a
				// three-part token, e.g. a.b.c, has its first two parts decoded. A decode failure
				// leaves the decoded text empty, but the update still proceeds.
				String decodedAccessToken = "";
				if (accessToken != null && accessToken.length() > 0) {
					String[] atArray = accessToken.split("\\.");
					if (atArray != null && atArray.length == 3) {
						try {
							String p1 = new String(Base64.decode(atArray[0]
									.getBytes()));
							String p2 = new String(Base64.decode(atArray[1]
									.getBytes()));
							decodedAccessToken = "\n\ndecodedAccessToken:\n"
									+ p1 + "\n" + p2;
						} catch (Base64DecoderException e) {
							e.printStackTrace();
						}
					}
				}
				lastOnSessionUpdate = "accessToken: " + accessToken
						+ "\n\nuser:\n" + user.toString() + decodedAccessToken;
				Log.d(TAG, "onSessionUpdate. user:\n" + user.toString());

				mUser = user;
				nowAccessToken = accessToken;
				// Unity receives the user id and the raw, undecoded token.
				UnityProxy.sendSessionUpdate(mUser.getUserId(), nowAccessToken);
			}

			@Override
			public void onUpdate(LCMUpdater updater) {
				Log.d(TAG, "onUpdate. updater:" + updater.toString());
				updater.showDefaultUI();
			}

			@Override
			public void onAnnouncement(LCMAnnouncement announcement) {
				Log.d(TAG, "onAnnouncement. announcement:" + announcement);

				// In both branches the default UI is shown only when the announcement carries no
				// error. The empty onDismiss means nothing follows when it closes.
				if (announcement.isBeforeLoginAnnouncement()) {// 登录前公告展示
					if (announcement.getLCMError() == null) {
						announcement
								.showDefaultUI(new LCMAnnouncement.AnnouncementCallback() {

									@Override
									public void onDismiss() {
									}
								});
					}
				} else {// 登录后公告展示
					if (announcement.getLCMError() == null) {
						announcement
								.showDefaultUI(new LCMAnnouncement.AnnouncementCallback() {

									@Override
									public void onDismiss() {

									}
								});
					}
				}
			}

			@Override
			public void onActivation(LCMActivation activation) {
				Log.d(TAG, "onActivation. activation:" + activation);
				activation.showDefaultUI();
			}

			@Override
			public void onLogoutComplete(String extra) {
				Log.i(TAG, "onLogoutComplete:" + extra);
				UnityProxy.logoutComplete();
			}

			// LCMSDK.quit()执行后由该回调返回
			@Override
			public void onQuitComplete(String extra) {

				Log.i(TAG, "onQuitComplete:" + extra);

				UnityProxy.quitComplete();
			}

			// Steps run in this order: store the token, check announcements, start the async
			// bundle fetch, start the balance refresh, then notify Unity. loginComplete therefore
			// fires before either async call finishes, so vcBundleList may still be unset at that
			// point.
			@Override
			public void onLoginComplete(String accessToken, User user) {
				String decodedAccessToken = "";
				if (accessToken != null && accessToken.length() > 0) {
					String[] atArray = accessToken.split("\\.");
					if (atArray != null && atArray.length == 3) {
						try {
							String p1 = new String(Base64.decode(atArray[0]
									.getBytes()));
							String p2 = new String(Base64.decode(atArray[1]
									.getBytes()));
							decodedAccessToken = "\n\ndecodedAccessToken:\n"
									+ p1 + "\n" + p2;
						} catch (Base64DecoderException e) {
							e.printStackTrace();
						}
					}
				}
				nowAccessToken = accessToken;
				lastOnSessionUpdate = "accessToken: " + accessToken
						+ "\n\nuser:\n" + user.toString() + decodedAccessToken;
				Log.d(TAG, "onLoginComplete. user:\n" + user.toString());

				mUser = user;
				// 用户登录成功后，游戏的即可检查公告
				LCMSDK.checkAnnouncement();
				// 获取游戏可见的所有vc bundles
				VCBundle.getAsList(LCMUnitySDKActivity.this,
						new VCBundle.VCBundleCallback() {
							@Override
							public void onComplete(List<VCBundle> vcBundles,
									LCMError error) {

								// On success the list is stored and order recovery runs against
								// it. On failure only a toast is shown and vcBundleList keeps its
								// previous value.
								if (error == null) {
									vcBundleList = vcBundles;
									// 获取到vcBundles之后进行订单恢复
									LCMSDK.recover(LCMUnitySDKActivity.this,
											vcBundleList, new LCMSDK.OnRepayListener() {

												@Override
												public void onComplete(
														String dataSignature,
														JSONObject jo) {
													Log.i(TAG,
															"storeRepay success");
													Log.i(TAG,
															"transactionId:"
																	+ dataSignature);
													Log.i(TAG,
															"orderId:"
																	+ jo.optString("orderId"));
													Log.i(TAG,
															"developerPayload:"
																	+ jo.optString("developerPayload"));
													
													String orderId = null;
													String payType = null;
													if (jo != null){
														orderId = jo.optString("orderId");
														payType = jo.optString("payType");
													}
													// Recovered orders pass dataSignature as the first
													// argument, while realPurchase passes the bundle SKU
													// in that position.
													UnityProxy.purchaseSuccess(dataSignature,
															orderId, payType);
												}

												// Recovery errors are only logged and are not
												// forwarded to Unity.
												@Override
												public void onError(
														int errorCode,
														String errorMsg) {
													Log.i(TAG,
															"repay--errorCode:"
																	+ errorCode
																	+ ",errorMsg:"
																	+ errorMsg);
												}
											});

								} else {
									String txt = "getVCBundles error, "
											+ error.getErrorMsg();
									Toast toast = Toast.makeText(
											LCMUnitySDKActivity.this, txt,
											Toast.LENGTH_LONG);
									toast.show();
								}
							}
						});

				refreshCount();

				UnityProxy.loginComplete(mUser.getUserId(), nowAccessToken);
			}
		};

		// 工具界面的切换/重置用户: the login it completes reaches Unity through onLoginComplete
		LCMTools.setOnUserChangeListener(new LCMTools.OnUserChangeListener() {
			@Override
			public void onChangeUser(User fromUser, User toUser, String slidToken, LCMError error) {
				// The tag "switch" or "reset" only chooses the log text and the toast wording in
				// onUserChange.
				onUserChange("switch", fromUser, toUser, error);
			}

			@Override
			public void onResetUser(User fromUser, User toUser, String slidToken, LCMError error) {
				onUserChange("reset", fromUser, toUser, error);
			}
		});

		// onCreate already runs on the UI thread, so runOnUiThread executes init immediately
		// rather than posting it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LCMSDK.init(instance, lcmEventHandler, null, null);

			}
		});
	}

	/** Logs a user change of the tools screen and tells the error it met. */
	private void onUserChange(String change, User fromUser, User toUser, LCMError error) {
		Log.i(TAG, change + " user: " + fromUser + " -> " + toUser);
		// No toast appears without an error. Any tag other than "switch" gets the reset wording.
		if (error != null) {
			Log.e(TAG, "LCMError: " + error);
			Toast.makeText(this, ("switch".equals(change) ? "切换用户失败，" : "重置用户失败，") + error.getErrorMsg(), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onResume() {
		// Each of these hooks calls the superclass first and then the matching LCMSDK method.
		super.onResume();
		LCMSDK.resume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		LCMSDK.pause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		LCMSDK.onStop(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		LCMSDK.onRestart(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only the superclass state is saved; none of this activity's fields are stored.
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LCMSDK.onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		LCMSDK.onNewIntent(this, intent);
	}

	@Override
	public void onBackPressed() {
		// The superclass is not called, so a back press does not finish the activity. It asks the
		// SDK to quit, and onQuitComplete then notifies Unity.
		LCMSDK.quit();
	}

	@Override
	protected void onDestroy() {
		// System.exit ends the whole process right after the SDK hook runs.
		super.onDestroy();
		LCMSDK.onDestroy(this);
		System.exit(0);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LCMSDK.onConfigurationChanged(this, newConfig);
	}

	private void dismissOnSessionErrorDialog() {
		// Only a showing dialog is dismissed; the reference is kept either way.
		if (sampleOnSessionErrorDialog != null
				&& sampleOnSessionErrorDialog.isShowing()) {
			sampleOnSessionErrorDialog.dismiss();
		}
	}

	/**
	 * When real-name registration is needed, purchasing continues only if the check returns no
	 * error or the REAL_NAME_CANCEL_AND_CAN_SKIP code. Any other error is sent to Unity as
	 * purchaseFailure.
	 */
	public void purchase(final String SKU, String memo) {
		boolean isUserNeedRealNameRegister = LCMSDK
				.isUserNeedRealNameRegister(this);
		if (isUserNeedRealNameRegister) {
			Log.d(TAG, "need real name----------------");
			LCMSDK.doRealNameAuth(this, new LCMSDK.OnRealNameListener() {

				@Override
				public void onComplete(String realnameMessage, LCMError error) {
					// This compares error codes, not error types.
					if (error == null || error.getErrorCode() == LCMError.ErrorType.REAL_NAME_CANCEL_AND_CAN_SKIP.getErrorCode()) {
						realPurchase(SKU, memo);
					} else {
						Log.e(TAG, "LCMError: " + error);
						String msg = "GetWallet error. \nerror: " + error; 
						UnityProxy.purchaseFailure(msg);
					}
				}
			});
		} else {
			Log.d(TAG, "not need real name----------------");
			realPurchase(SKU, memo);
		}
	}
	
	void realPurchase(final String SKU, String memo){
		final String purchaseMemo = memo;
		String vcBundleSKU = SKU;
		// The linear search stops at the first SKU match. With no match, vcBundle is left at the
		// list's last element. With an empty list, it keeps whatever value it had before.
		for (int i = 0; i < vcBundleList.size(); i++) {
			vcBundle = vcBundleList.get(i);
			if (vcBundle.getSku().equals(vcBundleSKU)) {
				break;
			}
		}

		Wallet.getCurrentBalance(this, new Wallet.WalletCallback() {
			@Override
			public void onComplete(Wallet wallet, LCMError error) {
				Log.d(TAG, "getCurrentBalance complete");
				if (error == null) {
					Log.d(TAG, "wallet," + "wallet: " + wallet);
					Log.d(TAG,
							"Starting purchase: " + vcBundle.getSku());

					// The bundle is bought only when paid plus free balance is below its value.
					// For example, 50 paid and 20 free give 70: a value of 100 starts a store
					// purchase, but a value of 60 reports success at once with empty orderId and
					// payType.
					int totalBalance = wallet.getPaidBalance()
							+ wallet.getFreeBalance();
					Log.i(TAG, "totalBalance: " + totalBalance);
					if (totalBalance < vcBundle.getValue()) {
						vcBundle.purchase(
								LCMUnitySDKActivity.this, purchaseMemo,
								new VCBundle.PurchaseCallback() {

									@Override
									public void onComplete(
											Wallet wallet,
											JSONObject payInfo,
											String memo, LCMError error) {
										if (error != null) {
											String msg = "Purchase error. \nerror: "
													+ error;
											Log.e(TAG, msg);
											// A missing-Google-account error goes to
											// purchaseNeedGoogle; all other purchase errors go to
											// purchaseFailure.
											if (error.getErrorType() == LCMError.ErrorType.BANK_PURCHASE_NO_GOOGLE_ACCOUNT){
												UnityProxy.purchaseNeedGoogle(msg);
											} else {
												UnityProxy.purchaseFailure(msg);
											}
										} else {
											// These stay null when payInfo is null, while
											// optString yields an empty string for a missing key.
											String orderId = null;
											String payType = null;
											if (payInfo != null) {
												orderId = payInfo.optString("orderId");
												payType = payInfo.optString("payType");
											}
											UnityProxy.purchaseSuccess(vcBundle.getSku(), orderId, payType);
											String msg = "Purchase success. "
													+	"\npaidBalance: "
													+ wallet.getPaidBalance()
													+ "\nfreeBalance: "
													+ wallet.getFreeBalance()
													+ "\ncurrency: "
													+ wallet.getCurrency()
													+ "\norderId: "
													+ orderId
													+ "\npayType: "
													+ payType;
											Log.d(TAG, msg);

										}
									}
								});
					} else {
						Log.i(TAG, "enough coins");
						UnityProxy.purchaseSuccess(vcBundle.getSku(), "", "");
					}

				} else {
					Log.e(TAG, "LCMError: " + error);
					String msg = "GetWallet error. \nerror: " + error; 
					// Wallet error codes 410 and 406 get their own UnityProxy calls, and any other
					// code is reported as purchaseFailure.
					if (error.getErrorCode() == 410)
					{ 
						UnityProxy.purchaseOff(msg); 
					}else if(error.getErrorCode() == 406)
					{ 
						UnityProxy.purchaseIntercept(msg); 
					}else
					{ 
						UnityProxy.purchaseFailure(msg); 
					}
				}
			}
		});
	}
	
	
	/**
	 * refreshMoneyNow is called on both outcomes. On error only isShowMoney is reset to 0 and
	 * total_now keeps its previous value.
	 */
	public void refreshCount(){
		Wallet.isShowBalance(this, new Wallet.OnShowBalanceCallback() {
			@Override
			public void onComplete(Wallet wallet, boolean showBalance, LCMError error) {
					if (null != error) {
						//error
						isShowMoney = 0;
						UnityProxy.refreshMoneyNow();
					} else {
						//success
						if(showBalance){
							isShowMoney = 1;
						}else{
							isShowMoney = 0;
						}
						Log.d(TAG, "wallet," + "wallet: " + wallet);
						total_now = wallet.getPaidBalance() + wallet.getFreeBalance();
						UnityProxy.refreshMoneyNow();
					}		
			}
		});
	}
	
	
	
	
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwarded to the SDK without calling the superclass.
        LCMSDK.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
