package com.ralnevan.android.cn.nativelogin.model;

/**
 * Lets the screens the login flow opens on its way (the update dialog, the announcement page)
 * hand control back to the flow.
 */
public interface NativeLoginCallback {

	/**
	 * The update dialog was left without updating: the flow continues with the announcement.
	 */
	public void onDialogCancelBtnClick();

	/**
	 * The announcement page was closed: the flow continues with the channel (alliance) check.
	 */
	public void onComeBackToContinueLogin();
}
