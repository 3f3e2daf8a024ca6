/*
 * Hands out balance clients only to approved caller types and turns each balance query into a JSON
 * request sent through JNIProxy. createClient checks the requestor against an allow list and
 * returns an anonymous client. Its getBalance stores the callback in CallbackRegistry and sends
 * the resulting request id together with the namespace and a method number.
 */
package com.ralnevan.android.jp;

import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.bank.Account;
import com.ralnevan.android.cn.widget.CNBalanceButton;
import com.ralnevan.android.jp.widget.JPBalanceButton;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.MLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class BalanceFactory {
	private static final String TAG = "BalanceFactory";
	private static final String NAMESPACE = "Bank.Cn.Balance";

	public interface BalanceClient{
		public void getBalance(CNBalanceButton.OnGetBalanceComplete param);
	}

	public static BalanceClient createClient(Object requestor){
		final List<Class<?>> allowsList = new ArrayList<Class<?>>(){{
			add(JPBalanceButton.class);
			add(Account.class);
		}};

		// The check compares the exact runtime class, so subclasses of JPBalanceButton or Account
		// are refused too, and a null requestor throws NullPointerException here.
		if(!allowsList.contains(requestor.getClass())){
			String message = requestor.getClass().getCanonicalName() + " is not allowed to access to the Mobacoin balance.";
			MLog.d(TAG, message);
			throw new UnsupportedOperationException(message);
		}

		return new BalanceClient(){
			@Override
			public void getBalance(CNBalanceButton.OnGetBalanceComplete param) {
				// The registry's id is sent as a string under request_id. The method field is the
				// enum constant's ordinal, so reordering SocialAPIs changes the number sent.
				int requestId = CallbackRegistry.getInstance().push(param);

				try{
					JSONObject json = new JSONObject();
					json.put("request_id", Integer.toString(requestId));
					json.put("namespace", NAMESPACE);
					json.put("method", JNIProxy.SocialAPIs.BANK_CN_BALANCE_GET_BALANCE.ordinal());
					
					MLog.v(TAG, "sending social api request:"+json.toString());
					JNIProxy.sendSocialAPIRequest(json.toString());
				} catch (Exception e) {
					MLog.e(TAG, "json serialize error:", e);
				}
			}
		};
	}


}
