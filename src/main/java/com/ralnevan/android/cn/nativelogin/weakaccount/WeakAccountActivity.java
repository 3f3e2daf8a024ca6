/*
 * Shows a server page in a full-screen WebView and lets that page drive the login flow through a
 * script bridge bound to this activity. A static launcher stores a relative path and an SSL flag
 * in the Intent. onCreate then builds the layout, the progress Handler and the WebView in that
 * order, prefixes the path with the matching server base and loads it. Page progress travels from
 * the chrome client through the Handler into a thin bar drawn over the page. The static
 * isCloseOnly flag, set by whichever launcher ran last, decides whether back at the first page
 * closes quietly or asks before exiting the game.
 */
package com.ralnevan.android.cn.nativelogin.weakaccount;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.cn.GlobalVAR;
import com.sydelix.alliance.utils.RalnevanResource;
import com.ralnevan.android.cn.nativelogin.activity.ActivityWarehouse;
import com.ralnevan.android.cn.nativelogin.entity.CredentialsInfo;
import com.ralnevan.android.cn.nativelogin.entity.LoginResponseEntity;
import com.ralnevan.android.cn.nativelogin.http.NativeLoginTask;
import com.ralnevan.android.cn.nativelogin.utils.JsonUtils;
import com.ralnevan.android.cn.resumingad.CNAdController;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.MLog;

import java.lang.reflect.InvocationTargetException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WeakAccountActivity 该类用于加载账号相关的web页面
 * 
 *
 */
public class WeakAccountActivity extends Activity {
	
	// 一些全局常数
	// 保存用于加载的URL的键值
	private static final String KEY_URL = "view_url";
	/**
	 * Intent extra holding a boolean: true loads the path against the SSL server base, while false
	 * or absent loads it against the plain one.
	 */
	private static final String SERVER_TYPE = "server_type";
	/**
	 * A console message starting with this text shows or hides progress by its last character:
	 * "showurl1" shows it, and any other ending hides it.
	 */
	public static final String CUSTOM_COMMAND_PREFIX = "showurl";
	/**
	 * Message.what value that the Handler treats as a progress update; every other value is
	 * ignored.
	 */
	public static final int ProgressBar_SCHEDULE = 100;
	private final String TAG = "WeakAccountActivity";
	/**
	 * Static, so one value is shared by every instance and is overwritten by each launcher call;
	 * it is read only in onKeyDown.
	 */
	private static boolean isCloseOnly = false;
	// UI 控件
	/**
	 * 用与将页面内容通过HTTP协议从服务器上取下并显示给用户
	 */
	private WebView mWebView;
	/**
	 * 用与依据是否需要功能进行进度条显示
	 */
	private ProgressBar mProgressBar;
	
	/**
	 * Created in initHandler on the thread running onCreate, so the progress callback hands
	 * updates to that thread's Looper, where the ProgressBar is changed.
	 */
	private Handler handler;				// 设定handle
	/**
	 * Stays null if the client constructor throws SDKException; onDestroy checks for that before
	 * releasing it.
	 */
	private WeakAccountWebViewClient mWebViewClient; // 在webview内进行显示额处理的，从CNWebViewClient继承

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Ralnevan.setCurrentActivity(this);
		RalnevanResource.getInstance();
		CNAdController.counter = 0;
		// 设置整个窗口的布局
		LinearLayout layout = new LinearLayout((this.getParent() == null) ? this
				: this.getParent());
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		layout.setLayoutParams(layoutParams);
		layout.setOrientation(LinearLayout.VERTICAL);
		setContentView(layout);

		// 加载WebView所需要的数据
		mWebView = new WebView((this.getParent() == null) ? this : this
				.getParent());
		LinearLayout.LayoutParams webViewParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		mWebView.setLayoutParams(webViewParams);
		layout.addView(mWebView);

		// The Handler must exist before initWebView, because the chrome client created there posts
		// progress messages to it once loading starts.
		initHandler();		// 设置handle
		initWebView();		// 用于WEBview的初始化动作

		// 载入URL.
		String loadURL = getIntent().getExtras().getString(KEY_URL);
		// The launchers always put both extras; getBoolean returns false if SERVER_TYPE is
		// missing, which selects the plain server.
		boolean isSSL = getIntent().getExtras().getBoolean(SERVER_TYPE);
		MLog.d(TAG, "@@----loadURL:" + loadURL);
		// Loading comes last so the client, the chrome client and the script bridge are all
		// attached before the first request.
		this.loadURL(isSSL,loadURL);
	}

	@Override
	public void onPause() 
	{
		super.onPause();
		try {
			// WebView.onPause is looked up by reflection, so where the method is missing the
			// NoSuchMethodException is caught and printed and pausing is skipped; any other
			// reflection failure is handled the same way.
			mWebView.getClass().getMethod("onPause").invoke(mWebView);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		// Re-registers this activity as current each time it comes to the front.
		Ralnevan.setCurrentActivity(this);
		try {
			// Same reflective call as in onPause, resuming the WebView after onPause when the
			// method exists.
			WebView.class.getMethod("onResume").invoke(mWebView);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStop() 
	{
		super.onStop();
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		MLog.i(TAG, "Kestrel-- webview onDestroy");
		// Loading is stopped before destroy and the field is then cleared; loadURL and onKeyDown
		// both test mWebView for null.
		mWebView.stopLoading();
		mWebView.destroy();
		mWebView = null;
		// Stops the cookie syncing that the client triggers after each finished page.
		CookieSyncManager.getInstance().stopSync();
		if (mWebViewClient != null) {
			// Lets the client drop its reference to this activity.
			mWebViewClient.onDestroy();
			mWebViewClient = null;
		}
	}
	/**
	 * 这里是对webview进行初始化，主要是配置webview并对其进行联动
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() 
	{
		mWebView.setVerticalScrollbarOverlay(true);
		mWebView.setHorizontalScrollbarOverlay(true);
		mWebView.setVerticalScrollBarEnabled(true);
		mWebView.setHorizontalScrollBarEnabled(false);

		WebSettings settings = mWebView.getSettings();
		// JavaScript is needed both for the page itself and for the bridge added at the end of
		// this method.
		settings.setJavaScriptEnabled(true);
		try {
			// If the client constructor throws, the error is only printed and mWebViewClient is
			// still null when it is handed to the WebView below.
			ActivityStorage.getInstance().setCurrent(this);
			mWebViewClient = new WeakAccountWebViewClient(mWebView, this);
		} catch (SDKException ex) {
			ex.printStackTrace();
		}
		mWebView.setWebViewClient(mWebViewClient); 
		mWebView.setWebChromeClient(new WebChromeClient() {
			// Maps a finished load to 0 so the Handler hides the bar: 100 is sent as 0, while 40
			// stays 40 and shows the bar at 40 with the secondary bar at 50.
			public void onProgressChanged(WebView view, int progress) {
				Log.d(TAG, "progress is " + progress);
				Message msg = Message.obtain();
				msg.what = ProgressBar_SCHEDULE;
				// 加载完成时进度归零，以隐藏进度条
				if (progress >= 100) {
					progress = 0;
				}
				Bundle data = new Bundle();
				data.putInt("progress", progress);
				msg.setData(data);
				handler.sendMessage(msg);
			}
			
			//控制台输出
			public void onConsoleMessage(String message, int lineNumber,
					String sourceID) {
				Log.d(TAG, sourceID + ": Line " + Integer.toString(lineNumber)
						+ " : " + message);
				if (message != null && message.startsWith(CUSTOM_COMMAND_PREFIX)) {
					String disp = message.substring(message.length() - 1);
					if (disp.equals("1")) {
						setProgressVisible(true);
					} else {
						setProgressVisible(false);
					}
				}
			}
		});
		// 加载progress bar
		mProgressBar = new ProgressBar((this.getParent() == null) ? this
				: this.getParent(), null,
				android.R.attr.progressBarStyleHorizontal);
		// Full width and 4 pixels high; because it is added as a child of the WebView, it draws
		// over the top of the page instead of taking layout space.
		ViewGroup.LayoutParams progressParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 4);
		mProgressBar.setLayoutParams(progressParams);
		mProgressBar.setMax(100);
		mProgressBar.setProgress(0);
		// Starts with the secondary bar 10 ahead of an empty primary bar, the same 10-point lead
		// the Handler keeps.
		mProgressBar.setSecondaryProgress(10);
		
		//添加到布局
		mWebView.addView(mProgressBar);
		
	    //获取焦点
		mWebView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
			     mWebView.requestFocus();
				return false;
			}
		});
		
		// Exposes this activity to page script under this name; on newer platform levels only
		// methods marked @JavascriptInterface can be called.
		mWebView.addJavascriptInterface(this, "mobageweakwebview");

	}

	/**
	 * Here it only writes a log line; the console command above routes to it, and it can be
	 * overridden because it is protected.
	 */
	protected void setProgressVisible(boolean enable) {
		Log.d(TAG, "alert dialog show enable");
	}

	/**
	 *  内部处理handler
	 */
	@SuppressLint("HandlerLeak")
	private void initHandler() {
		// Built without a Looper argument, so it binds to the thread calling initHandler, which is
		// the main thread here.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// 根据不同的 msg 分别加以处理
				switch (msg.what) {
				// 发送Progress bar的进度信息
				case ProgressBar_SCHEDULE:
					int progress = msg.getData().getInt("progress");
					int secondaryProgress = 0;
					// Example: progress 30 shows the bar at 30 with the secondary bar at 40;
					// progress 0, which includes a finished load, hides the bar and zeroes both
					// values.
					if (progress != 0) {
						secondaryProgress = progress + 10;
						mProgressBar.setVisibility(View.VISIBLE);
					} else {
						mProgressBar.setVisibility(View.INVISIBLE);
					}
					mProgressBar.setProgress(progress);
					mProgressBar.setSecondaryProgress(secondaryProgress);
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * The four launchers differ only in defaults: isSSL is false and isCloseOnly is false when not
	 * passed. Each adds FLAG_ACTIVITY_NEW_TASK so a non-activity context can start the activity,
	 * and a missing activity is only printed.
	 */
	public static void actionWeakAccount(Context ctx, String url) {
		isCloseOnly = false;
		try {
			Intent intent = new Intent(ctx, WeakAccountActivity.class);
			intent.putExtra(KEY_URL, url);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(SERVER_TYPE, false);
			ctx.startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Sets the shared isCloseOnly before starting, which also changes the back-key behaviour of
	 * any instance already open.
	 */
	public static void actionWeakAccount(Context ctx, boolean isSSL, String url, boolean _isCloseOnly) {
		isCloseOnly = _isCloseOnly;
		try {
			Intent intent = new Intent(ctx, WeakAccountActivity.class);
			intent.putExtra(KEY_URL, url);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(SERVER_TYPE, isSSL);
			ctx.startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			ex.printStackTrace();
		}
	}

	public static void actionWeakAccount(Context ctx, boolean isSSL, String url) {
		isCloseOnly = false;
		try {
			Intent intent = new Intent(ctx, WeakAccountActivity.class);
			intent.putExtra(KEY_URL, url);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(SERVER_TYPE, isSSL); // 是否使用SSL服务器
			ctx.startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			ex.printStackTrace();
		}
	}
	
	public static void actionWeakAccount(Context ctx, String url, boolean _isCloseOnly){
		isCloseOnly = _isCloseOnly;
		try {
			Intent intent = new Intent(ctx, WeakAccountActivity.class);
			intent.putExtra(KEY_URL, url);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(SERVER_TYPE, false);
			ctx.startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Joins the base and the path with no separator handling: isSSL false with path "a/b" loads
	 * API_SERVER + "a/b". It calls the WebView's loadUrl directly, not the client's loadUrl
	 * override that sets SDK cookies first. A null path or a cleared WebView does nothing.
	 */
	private void loadURL(boolean isSSL, String url) {
		if ((mWebView != null) && (url != null)) {
			String fullUrl = "";
			if(isSSL){
				fullUrl = GlobalVAR.API_SSL_SERVER + url;
			}else{
				fullUrl = GlobalVAR.API_SERVER +url;
			}
			
			MLog.d("WeakAccountActivity", "Kestrel-- load url:" + fullUrl);
			mWebView.loadUrl(fullUrl);
		}
	}

	/**
	 * 当返回键按下时的处理方式
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the page history. At the first page it either closes at once when
		// isCloseOnly is set or asks before exiting. Back is always consumed by returning true,
		// and every other key returns false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if ((mWebView != null) && (mWebView.canGoBack())) {
				mWebView.goBack();
			} else {
				if(isCloseOnly){
					// Same steps as the page's closeActivity call.
					ActivityWarehouse.removeAllActivities();
					finish();
				}else{
					DialogInterface.OnClickListener positiveButtonOnClickListener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							MLog.v(TAG, "Kestrel- exit app");
							// Exit finishes the game activity, adds this one to the warehouse so
							// that closeAllActivities reaches it, then closes them all.
							GlobalVAR.gameActivity.finish();
							ActivityWarehouse.addActivity(WeakAccountActivity.this);
							ActivityWarehouse.closeAllActivities();
						}
					};
					// Empty handler: cancel just dismisses the dialog and stays on the page.
					DialogInterface.OnClickListener negativeButtonOnClickListener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					};
					// The dialog texts are looked up by resource name.
					RalnevanResource R = RalnevanResource.getInstance();
					this.showConfirmDialog(
							WeakAccountActivity.this,
							R.getString("mbga_note"),
							R.getString("mbga_exit"),
							R.getString("mbga_ok"),
							positiveButtonOnClickListener,
							R.getString("mbga_cancel"),
							negativeButtonOnClickListener);
				}
			}
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Builds and shows the two-button dialog in one call, owned by the activity passed in.
	 */
	protected void showConfirmDialog(Activity activity, String title,
			String msg,
			String positiveButtonRes, DialogInterface.OnClickListener positiveButtonOnClickListener,
			String negativeButtonRes, DialogInterface.OnClickListener negativeButtonOnClickListener) {
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton(positiveButtonRes, positiveButtonOnClickListener)
				.setNegativeButton(negativeButtonRes, negativeButtonOnClickListener).show();
	}

	/**
	 * 以指定的action启动Activity
	 * @param action
	 */
	@JavascriptInterface
	public void doAction(String action) {
		// Uses the page's string as an implicit Intent action; if nothing handles it, the
		// exception is printed and nothing else happens.
		MLog.d(TAG, "Kestrel-- action ==> " + action);
		Intent intent = new Intent(action);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 关闭游戏及所有Activity并退出应用
	 */
	@JavascriptInterface
	public void closeApp() {
		// Order matters: the game and all tracked activities are finished first, because
		// System.exit(0) ends the process and nothing after it runs.
		MLog.d(TAG, "Kestrel-- close app");
		GlobalVAR.gameActivity.finish();
		ActivityWarehouse.addActivity(this);
		ActivityWarehouse.closeAllActivities();
		System.exit(0);
	}

	/**
	 * 请求成功,获得 SSO,Token
	 * 
	 * @param response
	 */
	@JavascriptInterface
	public void onSuccessed(String response) {
		// Parses the page's result with JsonUtils, then parses the raw text again to copy
		// credentialsInfo, as a raw string, into the entity, creating its CredentialsInfo if it is
		// absent. Malformed JSON is only printed, and the entity from JsonUtils is still used. A
		// non-null entity goes to the login task along with this activity; a null one shows an
		// error toast.
		MLog.d(TAG, "Kestrel-- onSuccessed response:" + response);
		ActivityWarehouse.addActivity(this);
		JsonUtils jsonUtils = new JsonUtils();
        LoginResponseEntity entity = jsonUtils.parseLoginResponseFromJson(response);
        JSONObject json;
		try {
			json = new JSONObject(response);
			if (json.has("credentialsInfo")) {
				if (entity.getCredentialsInfo() == null){
					entity.setCredentialsInfo(new CredentialsInfo());
				}
				entity.getCredentialsInfo().setCredentialsJson(json.getString("credentialsInfo"));
				MLog.d(TAG, "Kestrel-- CredentialsJson: " + entity.getCredentialsInfo().getCredentialsJson());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
       
        if (entity != null) {
        	NativeLoginTask.getInstance().doThirdPartResponseTask(entity, this);
        }else {
        	Toast.makeText(this, RalnevanResource.getInstance().getString("mbga_CNWebViewClient_error"), Toast.LENGTH_LONG).show();
        }
	}

	/**
	 * 使用外部浏览器进行页面访问
	 * 
	 * @param url
	 */
	@JavascriptInterface
	public void outOfBrowser(String url) {
		MLog.d(TAG, "Kestrel-- out of browser: " + url);
		// The page passes the URL encoded; the one-argument decode uses the platform default
		// charset, and the decoded address opens in whichever app handles ACTION_VIEW.
		String decodedUrl = URLDecoder.decode(url);
		Uri uri = Uri.parse(decodedUrl);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 这里是在认证页面完成以后，此处使用本地，sdkchk返回流程，添加客户端验证
	 * 使用loginTask进行流程走向的判断和连续进行
	 */
	@JavascriptInterface
	public void goBackToGame() {
		// Registers this activity before asking the shared login task to continue the check or
		// auth flow.
		ActivityWarehouse.addActivity(this);
		NativeLoginTask.getInstance().doCheckOrAuthTask();				//这里可以调用loginTask,进行流程验证和跳转
	}
	
	@JavascriptInterface
	public void closeActivity() {
		// Empties the warehouse list, then finishes this activity; unlike closeApp, it does not
		// finish the game activity.
		ActivityWarehouse.removeAllActivities();
		finish();
	}
	
	@JavascriptInterface
	public void shDialog(String title, String msg, String btnName){
		// Single-button dialog whose handler is empty, so the button only dismisses it.
		DialogInterface.OnClickListener positiveButtonOnClickListener = 
		new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { } };
		new AlertDialog.Builder(this).setTitle(title).setMessage(msg).
						setPositiveButton(btnName, positiveButtonOnClickListener).show();
	}
}
