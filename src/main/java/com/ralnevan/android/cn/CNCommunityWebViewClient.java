/*
 * Extends the shared web view client for the community portal: it intercepts page navigations and
 * ngcore command URLs from the page and turns them into Android actions such as opening other
 * apps, starting payments, confirming downloads, switching accounts or logging out.
 * handleNgcoreCommand matches commands by URL prefix, reads their parameters with UrlUtils and
 * passes them to intents, dialogs, the download service, the billing helpers or native code
 * through JNIProxy. The hosting activity is held in mActivity from construction until onDestroy
 * clears it, while GlobalVAR supplies the game activity, region and identifiers. Results often go
 * back to the page as javascript: URLs or follow-up pages loaded through loadUrl, which sets SDK
 * cookies first.
 */
package com.ralnevan.android.cn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.sydelix.alliance.RalnevanAlliance;
import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.RalnevanActivity;
import com.ralnevan.android.Platform;
import com.ralnevan.android.cn.sydelix.androidpn.client.NotifacationQueue;
import com.ralnevan.android.cn.downloadmanager.AppManager;
import com.ralnevan.android.cn.downloadmanager.DmDataOperator;
import com.ralnevan.android.cn.downloadmanager.DmService;
import com.ralnevan.android.cn.downloadmanager.DownloadInfo;
import com.ralnevan.android.cn.nativelogin.activity.ActivityWarehouse;
import com.ralnevan.android.cn.nativelogin.model.Sso;
import com.ralnevan.android.cn.utils.Utility;
import com.ralnevan.android.cn.widget.CNWebViewClient;
import com.ralnevan.android.cn.widget.SharedUtil;
import com.ralnevan.android.iab.Billing;
import com.ralnevan.android.iab.v3.IABV3Helper;
import com.ralnevan.android.iab.v3.IabException;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.cn.LBS;
import com.ralnevan.android.social.common.RemoteNotificationPayload;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.UrlUtils;
import com.ralnevan.android.utils.Utils;
import com.sydelix.alliance.utils.RalnevanResource;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CNCommunityWebViewClient extends CNWebViewClient {
	/**
	 * Activity hosting the portal, used to start intents, build dialogs and be finished by several
	 * commands. onDestroy sets it to null, and only handleUsersPickedResponse and
	 * handleLBSPageConfirmedResponse check it for null before use.
	 */
	private Activity mActivity;
	private final static String TAG = "CNPortalWebViewClient";

	/**
	 * Only the base constructor can raise the declared SDKException; the activity is kept for
	 * later commands.
	 */
	public CNCommunityWebViewClient(WebView webview, Activity activity)
			throws SDKException {
		super(webview);
		this.mActivity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean ret = false;
		// Both checks together require the URL to begin with file:, so a URL that only contains it
		// later falls through to the base class.
		if (url.contains("file:") && url.indexOf("file:") == 0) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			String url_download = url.substring(url.indexOf("file://")
					+ "file://".length());
			MLog.d(TAG, "Download URL ==> " + url);
			Uri content_uri_browsers = Uri.parse(url_download);
			intent.setData(content_uri_browsers);
			// When no app handles the URI the exception is only printed, and the navigation still
			// counts as handled, so the page stays where it is.
			try {
				mActivity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
			ret = true;
		} else {
			ret = super.shouldOverrideUrlLoading(view, url);
		}
		return ret;
	}

	/**
	 * The portal is finished before the user id is checked, so a missing id leaves neither the
	 * portal nor a new game screen running; with an id, the game activity class is started from
	 * the game activity kept in GlobalVAR.
	 */
	public void startGameInPortal() {
		MLog.d(TAG, "startGame() start");
		mActivity.finish();
		String user_id = Platform.getInstance().getUserId();
		if (user_id == null || user_id.length() == 0) {
			MLog.w(TAG, "startGame() invalid user_id");
			return;
		}
		Intent intent = new Intent(GlobalVAR.gameActivity,
				GlobalVAR.gameActivityClass);
		GlobalVAR.gameActivity.startActivity(intent);
		MLog.d(TAG, "startGame() done");
	}

	/**
	 * Returns true only for text that is non-null, non-empty and not the literal word null, so
	 * that literal counts as absent.
	 */
	public static boolean checkStr(String st) {
		boolean result = false;
		if (st != null && !st.equals("") && !st.equals("null")) {
			result = true;
		}
		return result;
	}

	@Override
	protected void handleNgcoreCommand(String url, Bundle intentBundle)
			throws SDKException {
		MLog.d(TAG, "url=" + url);
		if (url.startsWith(NgCommands.NGCOMMAND_OUT_BROWSER)) {
			Bundle urlBundle = UrlUtils.parseUrl(url);
			MLog.d(TAG, "urlBundle=" + urlBundle);
			// Opens the decoded url parameter with ACTION_VIEW in whichever app handles it; a
			// missing or empty url returns without action.
			if (urlBundle.containsKey("url")) {
				String urlStr = urlBundle.getString("url");
				if (urlStr == null || urlStr.equals("")) {
					return;
				}
				// The one-argument URLDecoder.decode uses the platform default charset to undo the
				// percent-encoding before parsing.
				Uri tmpUri = Uri.parse(URLDecoder.decode(urlStr));
				Intent tmpIntent = new Intent(Intent.ACTION_VIEW, tmpUri);
				mActivity.startActivity(tmpIntent);
			}
		} else if (url.startsWith(NgCommands.NGCOMMAND_ALLIANCEPAY)) {
			Bundle urlBundle = UrlUtils.parseUrl(url);
			MLog.d(TAG, "urlBundle=" + urlBundle);
			// Only decoded URLs containing #Intent reach RalnevanAlliance, after any <packageName>
			// placeholder becomes this app's package name; e.g. ...pkg=<packageName>#Intent
			// becomes ...pkg=com.example.app#Intent. Other URLs are dropped.
			if (urlBundle.containsKey("url")) {
				String urlStr = urlBundle.getString("url");
				if (urlStr == null || urlStr.equals("")) {
					return;
				}
				urlStr = URLDecoder.decode(urlStr);
				if (urlStr.contains("#Intent")) {
					urlStr = urlStr.replace("<packageName>", mActivity.getPackageName());
					MLog.d(TAG, "NGCOMMAND_ALLIANCEPAY outUrl=" + urlStr);
					RalnevanAlliance.getInstance().execute(mActivity, urlStr,
							GlobalVAR.userAgent, GlobalVAR.COOKIE_DOMAIN);
				}
			}
		} else if (url.startsWith(NgCommands.NGCOMMAND_MOBAGEPAY)) {
			Bundle urlBundle = UrlUtils.parseUrl(url);
			MLog.d(TAG, "urlBundle=" + urlBundle);
			// Same handling as the ALLIANCEPAY branch, differing only in its log line.
			if (urlBundle.containsKey("url")) {
				String urlStr = urlBundle.getString("url");
				if (urlStr == null || urlStr.equals("")) {
					return;
				}
				urlStr = URLDecoder.decode(urlStr);
				if (urlStr.contains("#Intent")) {
					urlStr = urlStr.replace("<packageName>", mActivity.getPackageName());
					MLog.d(TAG, "NGCOMMAND_MOBAGEPAY outUrl=" + urlStr);
					RalnevanAlliance.getInstance().execute(mActivity, urlStr,
							GlobalVAR.userAgent, GlobalVAR.COOKIE_DOMAIN);
				}
			}
		}  else if (url.startsWith(NgCommands.NGCOMMAND_OUT)) {
			// Opens an outside URL: decoded URLs with #Intent go to RalnevanAlliance, and others
			// become a view intent whose scheme is checked against the region's schemes before
			// apps are resolved.
			Bundle urlBundle = UrlUtils.parseUrl(url);
			MLog.d(TAG, "urlBundle=" + urlBundle);
			if (urlBundle.containsKey("url")) {
				String outUrl = urlBundle.getString("url");

				if (outUrl != null && !outUrl.equals("")) {
					outUrl = URLDecoder.decode(outUrl);
					if (!outUrl.contains("#Intent")) {
						Uri tmpUri = Uri.parse(outUrl);
						MLog.d(TAG, "uri=" + tmpUri);
						Intent tmpIntent = new Intent(Intent.ACTION_VIEW, tmpUri);

						// In CN the scheme ralnevan-cn-<gameId> returns through startGameInPortal
						// instead of starting an intent, and the bare ralnevan-cn scheme gets the
						// game activity's package appended as packageName; TW uses the ralnevan-tw
						// names the same way.
						if (GlobalVAR.REGION == Ralnevan.Region.CN) {
							if (tmpIntent.getScheme().equals("ralnevan-cn-" + GlobalVAR.gameId)) {
								startGameInPortal();
								return;
							}else if (tmpIntent.getScheme().equals("ralnevan-cn")) {
								tmpUri = Uri.parse(outUrl + "&packageName=" + GlobalVAR.gameActivity.
										getComponentName().getPackageName());
								tmpIntent = new Intent(Intent.ACTION_VIEW, tmpUri);
							}
						} else {
							if (tmpIntent.getScheme().equals("ralnevan-tw-" + GlobalVAR.gameId)) {
								startGameInPortal();
								return;
							}else if (tmpIntent.getScheme().equals("ralnevan-tw")) {
								tmpUri = Uri.parse(outUrl + "&packageName=" + GlobalVAR.gameActivity.
										getComponentName().getPackageName());
								tmpIntent = new Intent(Intent.ACTION_VIEW, tmpUri);
							}
						}

						MLog.d(TAG, "handleNgcoreCommand out uri=" + tmpUri);
						MLog.d(TAG, "handleNgcoreCommand out intent=" + tmpIntent);
						// Collects the package of every activity that can handle the intent, so
						// the page's optional packages list can be matched against what is
						// installed.
						List<ResolveInfo> installAppList = GlobalVAR.gameActivity
								.getPackageManager().queryIntentActivities(
										tmpIntent, 0);
						MLog.d(TAG, "installAppList" + installAppList);
						List<String> packageNameList = new ArrayList<String>();
						for (ResolveInfo resolveInfo : installAppList) {
							packageNameList
									.add(resolveInfo.activityInfo.packageName);
							MLog.d(TAG, " packageNameList.add("
									+ resolveInfo.activityInfo.packageName);
						}
						// packages is a colon-separated list in preference order; a:b:c gives
						// three names.
						String packages[] = null;
						if (urlBundle.containsKey("packages")) {
							String packagesString = urlBundle
									.getString("packages");
							if (packagesString != null
									&& packagesString.length() > 0) {
								packages = packagesString.split(":");
							}
						}
						// Without a list the intent starts only when at least one app resolves it,
						// avoiding ActivityNotFoundException. With a list, the first listed
						// package that is installed is pinned with setPackage and started from the
						// game activity; if none is installed nothing happens.
						if (packages == null) {
							if (packageNameList.size() > 0) {
								mActivity.startActivity(tmpIntent);
							}
						} else {
							for (int i = 0; i < packages.length; i++) {
								MLog.d(TAG, "startActivity packageName="
										+ packages[i]);
								if (packageNameList.contains(packages[i])) {
									MLog.d(TAG,
											"startActivity packageName found");
									tmpIntent.setPackage(packages[i]);
									GlobalVAR.gameActivity
											.startActivity(tmpIntent);
									return;
								}
							}
						}
					} else {
						RalnevanAlliance.getInstance().execute(mActivity, outUrl,
								GlobalVAR.userAgent, GlobalVAR.COOKIE_DOMAIN);
					}

				}
			}
		} else if (url.startsWith(NgCommands.NGCOMMAND_CAN_LAUNCH)) {
			// Replies through javascript:can_launch(n). With a url parameter, n is 0 when nothing
			// matches, 1 when any app resolves and no packages list was given, or the 1-based
			// position of the first installed listed package; packages=a:b:c with only b installed
			// gives can_launch(2).
			Bundle tmpBundle = UrlUtils.parseUrl(url);
			MLog.d(TAG, "urlBundle=" + tmpBundle);
			if (tmpBundle.containsKey("url")) {
				Uri tmpUri = Uri.parse(tmpBundle.getString("url"));
				Intent tmpIntent = new Intent(Intent.ACTION_VIEW, tmpUri);

				List<ResolveInfo> installAppList = GlobalVAR.gameActivity
						.getPackageManager().queryIntentActivities(tmpIntent, 0);
				MLog.d(TAG, "installAppList" + installAppList);
				List<String> packageNameList = new ArrayList<String>();
				for (ResolveInfo resolveInfo : installAppList) {
					packageNameList.add(resolveInfo.activityInfo.packageName);
				}
				int canlaunch = 0;
				String packages[] = null;
				if (tmpBundle.containsKey("packages")) {
					String packagesString = tmpBundle.getString("packages");
					if (packagesString != null && packagesString.length() > 0) {
						packages = packagesString.split(":");
					}
				}
				if (packages != null) {
					for (int i = 0; i < packages.length; i++) {
						MLog.d(TAG, "packageName=" + packages[i]);
						if (packageNameList.contains(packages[i])) {
							canlaunch = i + 1;
							break;
						}
					}
				} else {
					if (packageNameList.size() > 0) {
						canlaunch = 1;
					}
				}
				super.loadUrl("javascript:can_launch(" + canlaunch + ");");
				return;
			} else if (tmpBundle.containsKey("action")) {
				String actionStr = tmpBundle.getString("action");
				Intent tmpIntent = new Intent(actionStr);
				tmpIntent.addCategory(Intent.CATEGORY_DEFAULT);
				int canlaunch = 0;
				if (GlobalVAR.gameActivity.getPackageManager().resolveActivity(
						tmpIntent, 0) != null) {
					canlaunch = 1;
				}
				super.loadUrl("javascript:can_launch(" + canlaunch + ");");
			}
		} else if (url.startsWith(NgCommands.NGCOMMAND_GAME_LAUNCH)) {
			// Starts the action's activity as a new task from the game activity; when none exists
			// the exception is swallowed and the page gets no feedback.
			Bundle tmpBundle = UrlUtils.parseUrl(url);
			if (tmpBundle.containsKey("action")) {

				String actionStr = tmpBundle.getString("action");
				Intent tmpIntent = new Intent(actionStr);
				tmpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					GlobalVAR.gameActivity.startActivity(tmpIntent);
				} catch (ActivityNotFoundException e) {

				}
			}

		} else if (url.startsWith(NgCommands.NGCOMMAND_USERS_PICKED)) {
			// The command name is the URL path without its leading slash; fragment parameters go
			// to native code before handleUsersPickedResponse finishes the portal activity.
			Uri tmpUri = Uri.parse(url);
			String cmd = tmpUri.getPath();
			if (cmd.indexOf("/") == 0) {
				cmd = cmd.substring(1, cmd.length());
			}
			HashMap<String, String> fragmentMap = parseFragment(tmpUri
					.getEncodedFragment());
			handleOnNgCommand(cmd, fragmentMap);
			handleUsersPickedResponse(url);

		} else if (url.startsWith(NgCommands.NGCOMMAND_OPEN_WITH_NEW_VIEW)) {

			// The fragment's url value is loaded in this client's own web view through the
			// overriding loadUrl, which refreshes SDK cookies first; no url means nothing happens.
			Uri tmpUri = Uri.parse(url);
			HashMap<String, String> fragmentMap = parseFragment(tmpUri
					.getEncodedFragment());
			String openUrl = fragmentMap.get("url");

			if (openUrl != null) {
				this.loadUrl(openUrl);
			}

		}else if (url.startsWith(NgCommands.NGCOMMAND_SWITCHACCOUT)) {
			// Note: switch account interface
			Bundle tmpBundle = UrlUtils.parseUrl(url);
			// Acts only when switch_complete is present: a usable token is saved with user id and
			// nickname, the SDK cookie is erased, and a dialog on the current activity waits for
			// OK to finish the portal and call onSwitchAccount.
			if (tmpBundle.containsKey("switch_complete")) {
				String user_id = tmpBundle.getString("user_id");
				String token = tmpBundle.getString("token");
				String username = tmpBundle.getString("nickname");
				if (checkStr(token)) {
					Utility.writeToken(new Sso(token, user_id, username));
				}
				CNLoginController.eraseSdkCookie();
				AlertDialog tmp_dialog = new AlertDialog.Builder(
						Ralnevan.getCurrentActivity())
						.setTitle(
								RalnevanResource
										.getInstance()
										.getString(
												"mbga_CNPortalWebViewClient_switchAccount_Dialogtitle"))
						.setMessage(
								RalnevanResource.getInstance().getString(
										"mbga_CNPortalWebViewClient_switchAccount"))
						.setPositiveButton(
								RalnevanResource
										.getInstance()
										.getString(
												"mbga_CNPortalWebViewClient_switchAccount_OK"),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										mActivity.finish();
										Platform.getInstance()
												.onSwitchAccount();
									}
								}).show();
				// setCancelable applied after show still stops the back key from dismissing the
				// dialog, leaving OK as the only way out.
				tmp_dialog.setCancelable(false);
			}
		} else if (url.startsWith(NgCommands.NGCOMMAND_PLACES_SETTINGS_CALLBACK)) {
			// Asks LBS to redo its location update, then finishes the portal activity.
			MLog.d(TAG, "Recall Update LBS");
			LBS.recallUpdateLBS();
			handleLBSPageConfirmedResponse(url);
		} else if (url.startsWith(NgCommands.NGCOMMAND_LOGOUT)) {
			MLog.d(TAG, "call logout");
			// Confirming removes the stored token, clears cookies, finishes the portal and every
			// activity tracked by ActivityWarehouse, then tells Platform a login is required;
			// cancel only closes the dialog.
			DialogInterface.OnClickListener positiveButtonOnClickListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					MLog.v(TAG, "Navo- logout");
					Utility.removeToken();
					CNLoginController.clearCookie();
					mActivity.finish();
					ActivityWarehouse.closeAllActivities();
					Platform.getInstance().onLoginRequired();
				}
			};

			DialogInterface.OnClickListener negativeButtonOnClickListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			};
			// The resource helper supplies the title, message and both button labels by key.
			RalnevanResource R = RalnevanResource.getInstance();
			showConfirmDialog(mActivity, R.getString("mbga_note"), R
					.getString("mbga_exit"), R.getString("mbga_ok"),
					positiveButtonOnClickListener, R.getString("mbga_cancel"),
					negativeButtonOnClickListener);
		} else if (url.startsWith(NgCommands.NGCOMMAND_LAUNCH_ALIYUNPAY)) {

			// Starts an activity for the given action, adding the url parameter as the url extra
			// only when it is non-empty; with no handler the exception is printed and nothing else
			// happens.
			Bundle tmpBundle = UrlUtils.parseUrl(url);
			if (tmpBundle.containsKey("action")) {
				// Start an Activity with and Intent
				String actionStr = tmpBundle.getString("action");
				MLog.i("Tag", "@!action:com.aliyun.intent.CLOUDAPP_LAUNCH");
				MLog.i("Tag", "@!action:" + actionStr);
				Intent tmpIntent = new Intent(actionStr);

				String url_cloudapp = tmpBundle.getString("url");
				if (url_cloudapp != null && !url_cloudapp.equals("")) {
					MLog.i("Tag", "@!url:203.0.113.10/queqiao/manifest/id/60558");
					MLog.i("Tag", "@!url:" + url_cloudapp);
					tmpIntent.putExtra("url", url_cloudapp);
				}
				try {
					mActivity.startActivity(tmpIntent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		} else if (url.startsWith(NgCommands.NGCOMMAND_IAB_PURCHASE)) {
			// handleInAppBillingResponse reads its parameters from the URL fragment rather than
			// the query.
			handleInAppBillingResponse(url);
		} else if (url.startsWith(NgCommands.NGCOMMAND_DATA_UPLOADER)) {
			// Only type 1 is handled, and only when the portal runs inside a RalnevanActivity; the
			// whole bundle goes to its static selectPic.
			Bundle tmpBundle = UrlUtils.parseUrl(url);
			if (tmpBundle.containsKey("type")) {
				String type = tmpBundle.getString("type");
				if ("1".equals(type)
						&& mActivity instanceof RalnevanActivity) {
					RalnevanActivity.selectPic(tmpBundle);
				}
			}
		}  else if (url.startsWith(NgCommands.NGCOMMAND_DOWNLOAD_MANAGER)) {
			// Looks up an existing download record by URL or creates a fresh one with status 0. A
			// record with status 8 whose package and version are already installed is moved to
			// status 11 before being passed on.
			Bundle bundle = UrlUtils.parseUrl(url);
			MLog.i(TAG, "Download Manager  bundle: " + bundle);
			if (bundle.containsKey("url")) {
				int appId = Integer.parseInt(bundle.getString("appId"));
				String appName = bundle.getString("appName");
				String iconUrl = bundle.getString("iconUrl");
				String downloadUrl = bundle.getString("url");

				// the download's information:
				DownloadInfo di = DmDataOperator.getInstance(mActivity)
						.getDownloadInfo(downloadUrl);
				if (null == di) {
					di = new DownloadInfo(appId, appName, iconUrl, downloadUrl,
							0);
				}else if (8 == di.getStatus()) {
					if (AppManager.getInstance(mActivity).isAppInstalled(
							di.getPackageName(), di.getVersionCode())) {
						di.setStatus(11);
					}
				}
				// check download
				if (DmService.isMobileConnected(mActivity)) {
					confirmDownload(di);
				} else {
					webStartDmService(di, 0);
				}
			}
		} else if (url.startsWith(NgCommands.NGCOMMAND_PUSH_TOAST)) {
			// Builds a notification payload from text and an optional _mUrl extra, queues it and
			// asks the queue to schedule display; without text the message stays unset.
			Bundle bundle = UrlUtils.parseUrl(url);
			RemoteNotificationPayload payload = new RemoteNotificationPayload();
			if(bundle.containsKey("text")) {
				String message = bundle.getString("text");
				payload.setMessage(message);
			}
			if(bundle.containsKey("_mUrl")) {
				Map<String,String>  extras = new HashMap<String,String>();
				extras.put("_mUrl", bundle.getString("_mUrl"));
				payload.setExtras(extras);
			}
			NotifacationQueue.getInstance().offer(payload);
			NotifacationQueue.getInstance().scheduleView();
		} else if (url.startsWith(NgCommands.NGCOMMAND_INVITE_CHANNEL)) {
			// Builds a tracking URL from the API server, device id, app id, GlobalVAR.affcode and
			// user id, and shares it together with the fixed share JSON.
			String analyseUrl = GlobalVAR.API_SERVER
				+ SharedUtil.SHARE_ANALYSE_URL
				+ "device_id=" + Platform.getInstance().getDeviceId()
				+ "&game_id=" + Platform.getInstance().getAppId() 
				+ "&aff_code=" + GlobalVAR.affcode
				+ "&user_id=" + Platform.getInstance().getUserId();
			SharedUtil.getInstance().share(SharedUtil.ShareJSONStr, analyseUrl);
		} else if (url.startsWith(NgCommands.NGCOMMAND_CALL_KEYBOARD)) {
			// Opens the native input dialog only when both cb and from are non-empty; default may
			// stay empty. A host activity that is not a RalnevanActivity fails the cast, which is
			// caught and logged.
			Bundle bundle = UrlUtils.parseUrl(url);
            String cb = "";
            String def = "";
            String from = "";
            if (bundle.containsKey("cb")) {
                cb = bundle.getString("cb");
            }
            if (bundle.containsKey("default")) {
            	def = bundle.getString("default");
            }
            if (bundle.containsKey("from")) {
                from = bundle.getString("from");
            }
            if (!"".equals(cb) && !"".equals(from)) {
            	try {
					RalnevanActivity activity = (RalnevanActivity)mActivity;
					activity.showInputDialog(cb, def, from);
				} catch (Exception e) {
					MLog.e(TAG, "调用非社区Activity方法");
				}
            }
		}
	}

	/**
	 * Only a record with status 0 triggers the mobile-data prompt; any other status starts the
	 * service directly with mobile flag 0.
	 */
	private void confirmDownload(final DownloadInfo di) {
		if (di.getStatus() == 0) {
			confirmMobileDownloadDialog(di);
		} else {
			webStartDmService(di, 0);
		}
	}

	/**
	 * Yes starts the service with flag 1 and Cancel with -1, so the service learns the answer;
	 * dismissing the dialog by other means starts nothing.
	 */
	private void confirmMobileDownloadDialog(final DownloadInfo di) {
		AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
		dialog.setMessage(RalnevanResource.getInstance().getString(
				"mbga_DmService_network_mobile_download"));
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, RalnevanResource
				.getInstance().getString("mbga_CNPlatform_Dialog_yes"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						webStartDmService(di, 1);
					}
				});
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, RalnevanResource
				.getInstance().getString("mbga_CNPlatform_Dialog_cancel"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						webStartDmService(di, -1);
					}
				});
		dialog.show();
	}

	/**
	 * 下载Apk
	 */
	private void webStartDmService(DownloadInfo di, int mobileDownloadStatus) {
		// Starts the download service with the record and mobile flag, then broadcasts the
		// download_sign action carrying the URL.
		Context context = DmService.getServiceContext(mActivity);
		DmService.startDmService(context, di, mobileDownloadStatus);
		checkRalnevanDownloadSign(mActivity, di.getUrl());
	}
	
	private void checkRalnevanDownloadSign(Context context, String url) {
		Intent signIntent = new Intent(
				"com.ralnevan.android.RalnevanActivity_download_sign");
		signIntent.putExtra("url", url);
		context.sendBroadcast(signIntent);
	}

	/**
	 * Serialises the command and its string parameters into a JSON message with method, command
	 * and params, where method is the ordinal of CN_PORTAL_ON_NG_COMMAND, and sends it to native
	 * code. Reordering that enum changes the number native code receives; any failure is logged
	 * and dropped.
	 */
	void handleOnNgCommand(String command, HashMap<String, String> params) {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("method",
					JNIProxy.NativeFunctions.CN_PORTAL_ON_NG_COMMAND.ordinal());

			JSONObject jsonObjectParams = new JSONObject();
			Iterator<Map.Entry<String, String>> ite = params.entrySet().iterator();
			while (ite.hasNext()) {
				Map.Entry<String, String> entity = ite.next();
				jsonObjectParams.put(entity.getKey(), entity.getValue());
			}

			jsonObject.put("command", command);
			jsonObject.put("params", jsonObjectParams);
			JNIProxy.callNative(jsonObject.toString());
		} catch (Exception e) {
			MLog.e(TAG, "json serialize error:", e);
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {

		com.ralnevan.android.Error error = new com.ralnevan.android.Error();
		error.setCode(errorCode);
		error.setDescription(description);
		onError(error);
	}

	/**
	 * Sends the error to native code with the ordinal of WEBVIEW_DIALOG_ON_ERROR as method;
	 * serialisation or native-call failures are swallowed.
	 */
	public void onError(com.ralnevan.android.Error error) {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject
					.put("method",
							JNIProxy.NativeFunctions.WEBVIEW_DIALOG_ON_ERROR
									.ordinal());
			jsonObject.put("error", error.toJson());
			JNIProxy.callNative(jsonObject.toString());
		} catch (Exception e) {
		}

	}

	/**
	 * Refreshes SDK cookies through LoginController before every load so the request carries them;
	 * a cookie failure is printed and the load still proceeds.
	 */
	public void loadUrl(String url) {
		try {
			LoginController.getInstance().setSDKCookies();
		} catch (SDKException e) {
			e.printStackTrace();
		}
		super.loadUrl(url);
	}

	/**
	 * This and the next five base responses are overridden with empty bodies, so they have no
	 * effect in the portal.
	 */
	@Override
	protected void handleSessionResponse(String url) throws SDKException {

	}

	@Override
	protected void handleTokenUpdateResponse(String url) throws SDKException {

	}

	@Override
	protected void handleSsoLoginResponse(String url) throws SDKException {

	}

	@Override
	protected void handleLoginCancelResponse(String url) throws SDKException {

	}

	@Override
	protected void handleOutgoingResponse(String url) throws SDKException {

	}

	@Override
	protected void handleLaunchingResponse(String url) throws SDKException {

	}

	@Override
	protected void handleInAppBillingResponse(String url) throws SDKException {
		// Reads order, product, type and unit price from the URL fragment and returns when product
		// or price is empty. The v3 helper runs only when a com.android.vending activity handles a
		// market link, Utils.compareKey on its version name against 3.9.16 returns -1 or 0, and
		// the order id is present and not 1; otherwise the Billing flow runs.
		MLog.d(TAG, "CNPortalWebViewClient::handleInAppBillingResponse");
		Bundle urlBundle = UrlUtils.parseFragment(url);
		MLog.d(TAG, "urlBundle=" + urlBundle);
		String orderId = urlBundle.getString("order_id");
		String productId = urlBundle.getString("product_id");
		String type = urlBundle.getString("type");
		String unitPrice = urlBundle.getString("unit_price");
		if (TextUtils.isEmpty(productId) || TextUtils.isEmpty(unitPrice)) {
			return;
		}
		boolean isClientSupportV3 = false;
		Intent vendingIntent = new Intent();
		vendingIntent.setAction(Intent.ACTION_VIEW);
		// This market search intent serves only to find which packages handle market links.
		vendingIntent.setData(Uri.parse("market://search?q=foo"));

		List<ResolveInfo> list = mActivity.getPackageManager()
				.queryIntentActivities(vendingIntent, 0);
		for (ResolveInfo info : list) {
			if (info.activityInfo.packageName.equals("com.android.vending")) {
				try {
					PackageInfo pinfo = mActivity.getPackageManager()
							.getPackageInfo(info.activityInfo.packageName, 0);
					String versionName = pinfo.versionName;
					int ret = Utils
							.compareKey(versionName, "3.9.16");
					if (ret == -1 || ret == 0) {
						isClientSupportV3 = true;
					}
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		// An order id of 1 goes to the Billing flow even when v3 is supported.
		if (isClientSupportV3 && !TextUtils.isEmpty(orderId)
				&& !orderId.equals("1")) {
			try {
				IABV3Helper.getInstance().purchaseItem(orderId, productId,
						"4", unitPrice,
						new IABV3Helper.OnPurchaseComplete() {

							@Override
							public void onSuccess(int statusCode, String message) {
								// Success loads the region's pay success page, so a region other
								// than CN or TW gets no page.
								if (GlobalVAR.REGION == Ralnevan.Region.CN) {
									loadUrl("http://pay.cn-portal.example:9005/pay/successMsg.do");
								} else if (GlobalVAR.REGION == Ralnevan.Region.TW) {
									loadUrl("http://pay.tw-portal.example:9005/pay/successMsg.do");
								}
							}

							@Override
							public void onAlreadyProcessed(int statusCode,
									String message) {
								MLog.e(TAG, "already processed");
							}

							@Override
							public void onError(int errorCode, String message) {
								MLog.e(TAG, "on error");

							}

							@Override
							public void onCancel(int statusCode, String message) {
								MLog.e(TAG, "on cancel");

							}

							@Override
							public void onRedirect(int statusCode,
									String message) {
								MLog.w(TAG, "on redirect");
								loadUrl(message
										+ (message.contains("?") ? "&" : "?")
										+ "statusCode=" + statusCode);
							}

						});
			} catch (IabException e) {
				e.printStackTrace();
			}
		} else {
			Billing.getInstance().purchaseItem(
					urlBundle.getString("product_id"), "4",
					urlBundle.getString("unit_price"),
					new Service.OnDialogComplete() {

						@Override
						public void onDismiss() {
							// Billing reports success through its isPruchaseSuccess flag, read
							// when the dialog closes; the success page loads only then.
							if (Billing.getInstance().isPruchaseSuccess) {
								if (GlobalVAR.REGION == Ralnevan.Region.CN) {
									loadUrl("http://pay.cn-portal.example:9005/pay/successMsg.do");
								} else if (GlobalVAR.REGION == Ralnevan.Region.TW) {
									loadUrl("http://pay.tw-portal.example:9005/pay/successMsg.do");
								}
							}
						}
					});
		}
	}

	@Override
	protected void handleUsersPickedResponse(String url) throws SDKException {
		MLog.d(TAG, "CNPortalWebViewClient::handleUsersPickedResponse");
		Bundle urlBundle = UrlUtils.parseUrl(url);
		MLog.v(TAG, "urlBundle=" + urlBundle);
		if(mActivity != null)
			mActivity.finish();
	}
	
	protected void handleLBSPageConfirmedResponse(String url) throws SDKException {
		// Same as handleUsersPickedResponse: logs the parsed URL and finishes the portal if
		// attached.
		MLog.d(TAG, "CNPortalWebViewClient::handlePageComfirmedResponse");
		Bundle urlBundle = UrlUtils.parseUrl(url);
		MLog.v(TAG, "urlBundle=" + urlBundle);
		if(mActivity != null)
			mActivity.finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		this.mActivity = null;
	}

	/**
	 * Builds and shows a two-button dialog on the given activity; unlike the switch-account dialog
	 * it stays cancelable.
	 */
	protected void showConfirmDialog(Activity activity, String title,
			String msg, String positiveButtonRes,
			DialogInterface.OnClickListener positiveButtonOnClickListener,
			String negativeButtonRes,
			DialogInterface.OnClickListener negativeButtonOnClickListener) {
		new AlertDialog.Builder(activity).setTitle(title).setMessage(msg)
				.setPositiveButton(positiveButtonRes,
						positiveButtonOnClickListener).setNegativeButton(
						negativeButtonRes, negativeButtonOnClickListener)
				.show();
	}
}
