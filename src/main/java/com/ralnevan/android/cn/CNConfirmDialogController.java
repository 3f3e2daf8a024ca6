/*
 * Shows confirm dialogs on the current activity and reports the user's answer through listener
 * callbacks. showConfirmDialog chooses a one-button or a two-button dialog based on the number of
 * choices, and maps the buttons to onConfirm(true) or onConfirm(false). Both dialogs are
 * RalnevanAlertDialog instances that ignore touches outside them. A cancel counts as the single
 * button, or as "no" in the two-button dialog. The yes/no path posts itself to the UI thread again
 * when it is called from another thread.
 */
package com.ralnevan.android.cn;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.ConfirmDialogController;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.Platform;
import com.ralnevan.android.utils.MLog;

public class CNConfirmDialogController extends ConfirmDialogController {

	@Override
	public void showConfirmDialog(String title, String message,
			String[] choices, final ConfirmDialogListener listener) {
		// Only one or two choices produce a dialog. Any other length, including zero, returns
		// without showing anything and without calling the listener.
		if(choices.length == 1) {
			ConfirmOnClickListener onClick = new ConfirmOnClickListener(){
			
				@Override
				public void onClick() {
				  listener.onConfirm(true);
			}};
			this.showConfirmOkDialog(title, message, choices[0], onClick);
		} else if(choices.length==2) {
			YesNoOnClickListener onClick = new YesNoOnClickListener(){
				
				@Override
				public void onClickYes() {
				  listener.onConfirm(true);
				}
		
				@Override
				public void onClickNo() {
				  listener.onConfirm(false);
				}
			};
			// choices[0] labels the positive button and choices[1] labels the negative one.
			this.showConfirmYesNoDialog(title, message, choices[0], choices[1], onClick);
		}
		
	}
	@Override
	public void showConfirmOkDialog(
			String title,
			String message, 
			String buttonText,
			final ConfirmOnClickListener listener) {
		// The dialog is tied to whichever activity ActivityStorage holds as current. Unlike the
		// yes/no variant, this method does not switch threads itself.
		AlertDialog dialog = new RalnevanAlertDialog(ActivityStorage.getInstance().getCurrent());
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, buttonText, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				listener.onClick();
			}});
		// Back-key cancel counts as the button, so the listener always gets an answer.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				listener.onClick();
			}
		});
		dialog.show();
	}

	@Override
	public void showConfirmYesNoDialog(
			final String title,
			final String message, 
			final String okText, 
			final String noText,
			final YesNoOnClickListener listener
			) {
		// A dialog needs a looper, so a call from another thread is handed to the UI thread.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			// The posted call enters this method again on the main thread. There the looper check
			// passes and the dialog is built.
			Ralnevan.getCurrentActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showConfirmYesNoDialog(title, message, okText, noText, listener);
				}
			});
			return;
		}
		
		AlertDialog dialog = new RalnevanAlertDialog(ActivityStorage.getInstance().getCurrent());
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, okText, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog,
					int whichButton) {
				MLog.i("OnClickListener", "positive");
				listener.onClickYes();
			}});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, noText, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				MLog.i("OnClickListener", "negative");
				listener.onClickNo();
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		
			@Override
			public void onCancel(DialogInterface dialog) {
				MLog.i("OnCancelListener", "onCancel");
				// Cancel is reported as "no", so the listener gets an answer however the dialog
				// closes.
				listener.onClickNo();
			}
		});
		// releasing the search key answers "no" and closes the dialog
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
		
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Every other key returns false, which lets the dialog's normal key handling, such
				// as back, go ahead.
				boolean handled = true;
				if(keyCode == KeyEvent.KEYCODE_SEARCH && event.getAction() == KeyEvent.ACTION_UP) {
					listener.onClickNo();
					dialog.dismiss();
				}else {
					handled = false;
				}
				return handled;
			}
		});
		
		Runnable runnable = new Runnable () {

			@Override
			public void run() {
				dialog.show();
			}};
		// This point is already on the main thread, and Activity.runOnUiThread runs the runnable
		// at once when called from the UI thread.
		Ralnevan.getCurrentActivity().runOnUiThread(runnable);
		
	}

	/**
	 * The Platform patch sees every key event first. When it returns true the event stops there;
	 * otherwise normal AlertDialog dispatch applies.
	 */
	public class RalnevanAlertDialog extends AlertDialog {

		public RalnevanAlertDialog(Context context) {
			super(context);
		}

		public RalnevanAlertDialog(Context context, int theme) {
			super(context, theme);
		}

		public RalnevanAlertDialog(Context context, boolean cancelable,
				OnCancelListener cancelListener) {
			super(context, cancelable, cancelListener);
		}

		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			if (Platform.dispatchKeyEventDeviceDependPatch(event))
				return true;

			return super.dispatchKeyEvent(event);
		}
	}
}
