/*
 * Builds the freeze notice in code and sends both ways out through one exit path. onCreate sets
 * the frozen flag, registers this screen as the current activity, then builds a title, a message
 * and a button whose ids and texts are looked up by resource name. onResume registers it again.
 * The button and the Back key both call exitApp.
 */
package com.ralnevan.android.cn.userfreeze;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.nativelogin.activity.ActivityWarehouse;
import com.ralnevan.android.utils.MLog;
import com.sydelix.alliance.utils.RalnevanResource;

/**
 * The screen a frozen (black-listed) account gets instead of the game: a notice and an exit
 * button. It marks the user as frozen in GlobalVAR. Exit (or Back) closes it and every login
 * screen still open; the game activity was already finished by the login flow.
 */
public class UserFreezeActivity extends Activity {

	private static final String TAG = "UserFreezeActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Nothing in this class sets the flag back to false.
		GlobalVAR.userFreeze = true;
		Ralnevan.setCurrentActivity(this);
		RalnevanResource.getInstance().initialize(getApplicationContext());
		// This local R is RalnevanResource, not the generated resource class. It can look up ids
		// and strings by name because the line above initialized it.
		RalnevanResource R = RalnevanResource.getInstance();
		MLog.v(TAG, "user is frozen");

		// 24 dp in pixels, truncated by the cast: at density 1.5 this gives 36, at density 2.0 it
		// gives 48.
		int padding = (int) (24 * getResources().getDisplayMetrics().density);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setPadding(padding, padding, padding, padding);

		TextView title = new TextView(this);
		title.setId(R.getId("ralnevan_user_freeze_title"));
		title.setText(R.getString("ralnevan_user_freeze_title"));
		title.setTextSize(20);
		title.setGravity(Gravity.CENTER);
		layout.addView(title, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		TextView message = new TextView(this);
		message.setId(R.getId("ralnevan_user_freeze_message"));
		message.setText(R.getString("ralnevan_user_freeze_message"));
		message.setGravity(Gravity.CENTER);
		message.setPadding(0, padding, 0, padding);
		layout.addView(message, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		Button exit = new Button(this);
		exit.setId(R.getId("ralnevan_user_freeze_exit"));
		exit.setText(R.getString("ralnevan_user_freeze_exit"));
		exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exitApp();
			}
		});
		layout.addView(exit, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		setContentView(layout);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This screen registers itself again on each resume, so the platform's current activity
		// points here after another screen has been on top.
		Ralnevan.setCurrentActivity(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitApp();
			// Returning true stops the default Back handling, so the screen closes only through
			// exitApp.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void exitApp() {
		MLog.v(TAG, "exit frozen user");
		ActivityWarehouse.closeAllActivities();
		// The game activity is finished only when it is set and not already finishing. This screen
		// finishes itself last.
		if (GlobalVAR.gameActivity != null && !GlobalVAR.gameActivity.isFinishing()) {
			GlobalVAR.gameActivity.finish();
		}
		finish();
	}
}
