package cn.ralnevan.g12000119.DK.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.melteza.android.unity3d.Constants;
import com.melteza.android.unity3d.WechatShare;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * The activity WeChat starts (by this fixed name, in the package's wxapi folder) to answer a
 * share request. Each answer goes to WechatShare, which tells Unity; the screen closes at once.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	private static final String TAG = "WXEntryActivity";

	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, Constants.APP_ID, false);
		handle(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handle(intent);
	}

	private void handle(Intent intent) {
		try {
			if (!api.handleIntent(intent, this)) {
				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
	}

	@Override
	public void onReq(BaseReq req) {
		// The game only sends requests to WeChat; a request from WeChat has nothing to open.
		Log.i(TAG, "onReq type: " + req.getType());
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.i(TAG, "onResp errCode: " + resp.errCode);
		WechatShare.instance.doShareCallback(resp);
		finish();
	}
}
