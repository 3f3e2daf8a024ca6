/*
 * Starts the Duoku recharge center as soon as the activity is created, using payment fields taken
 * from the launching intent's extras. initPayInfo must run first, because doPayment reads the
 * fields it fills. The fields are repacked under cp_ keys, with function_code 2001, into an intent
 * for DKPaycenterActivity. The callback parses state_code, message and an optional cp_order_id,
 * and closes the activity only for codes 0 and -1.
 */
package com.sydelix.duoku;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sydelix.alliance.utils.AllianceMLog;
import com.duoku.platform.DkPlatform;
import com.duoku.platform.IDKSDKCallBack;
import com.duoku.platform.ui.DKPaycenterActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

public class DuokuPayActivity extends Activity {
	private static final String TAG = "DuokuPayActivity";
	
	private String exchange_ratio = null;  
	private String gamebi_name = null;  
	private String orderid = null;  
	private String amount = null;
	private String paydesc = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initPayInfo();
		doPayment();
	}

	private void initPayInfo() {
		// The extras keys ratio, pname, orderid, amount and pdesc are this activity's input; all
		// are read as strings and passed on unchanged except pdesc.
		Bundle bd = this.getIntent().getExtras();
		exchange_ratio = bd.getString("ratio");
		gamebi_name = bd.getString("pname");
		orderid = bd.getString("orderid");
		amount = bd.getString("amount");
		try{
			// The description is URL-encoded as UTF-8 before it reaches the platform, so "100
			// gold" becomes "100+gold". If encoding throws, paydesc stays null.
			paydesc = URLEncoder.encode(bd.getString("pdesc"),"UTF-8");
		}catch (UnsupportedEncodingException e) {
			AllianceMLog.e(TAG, "error", e);
		}
		

		AllianceMLog.i(TAG, "ratio :" + exchange_ratio);
		AllianceMLog.i(TAG, "gamebi_name :" + gamebi_name);
		AllianceMLog.i(TAG, "orderid :" + orderid);
		AllianceMLog.i(TAG, "amount :" + amount);
		AllianceMLog.i(TAG, "paydesc :" + paydesc);
	}

	private Intent getRechargeIntent(String mAmount, String mExchangeRatio,
			String mGamebiName, String mOrderId, String mPayDesc) {
		Bundle bundle = new Bundle();

		bundle.putInt("function_code", 2001);
		bundle.putString("cp_amount", mAmount);
		bundle.putString("cp_exchange_ratio", mExchangeRatio);
		bundle.putString("cp_order_id", mOrderId);
		bundle.putString("cp_pay_desc", mPayDesc);
		bundle.putString("cp_gamebi_name", mGamebiName);
		
		Intent intent = new Intent(this, DKPaycenterActivity.class);
		intent.putExtras(bundle);
		return intent;
	}

	private void doPayment(){
		DkPlatform.invokeActivity(this, getRechargeIntent(
				this.amount, this.exchange_ratio,
				this.gamebi_name, this.orderid, this.paydesc),
				new IDKSDKCallBack() {
					@Override
					public void onResponse(String paramString) {
						AllianceMLog.d(TAG, paramString);
						try {
							JSONObject jsonObject = new JSONObject(paramString);
							int mStateCode = jsonObject.getInt("state_code");
							String mMessage = jsonObject.getString("message");
							// Defaults to empty when cp_order_id is absent or JSON null, so the
							// log line never shows the text null.
							String mOrderId = "";
							if (!jsonObject.isNull("cp_order_id")) {
								mOrderId = jsonObject.getString("cp_order_id");
							}
							AllianceMLog.d(TAG, "state: " + mStateCode
									+ ", msg: " + mMessage + ", orderid: "+ mOrderId);
							
							// Other state codes leave the activity open. A missing state_code or
							// message throws into the catch below, which also leaves it open.
							if (mStateCode == 0) {
								AllianceMLog.d(TAG, "退出充值中心,此时应去查询订单 " + mOrderId);
								DuokuPayActivity.this.finish();
							}else if(mStateCode == -1){
								AllianceMLog.d(TAG, "no need to check");
								DuokuPayActivity.this.finish();
							}
						} catch (Exception e) {
							AllianceMLog.e(TAG, e.toString());
							e.printStackTrace();
						}
					}});
	}
}
