package com.sydelix.lcm.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ralnevan.android.utils.MLog;

/**
 * The small floating bar over the game: customer service and, in sandbox mode, the tools screen.
 * It is a plain view added to the activity's window (its decor view), in one of the four corners.
 */
final class LCMMenubar {

	private static final String TAG = "LCMMenubar";
	/** The chat screen of customer service, started by name. */
	static final String CUSTOMER_SERVICE_ACTIVITY = "com.sydelix.lcm.customerserviceprovider.CustomerServiceProvider";
	/** The SDK's tools screen, started by name. */
	static final String TOOLS_ACTIVITY = "com.sydelix.lcm.sdk.tools.LCMTools";

	/** corners: 0 top left, 1 top right, 2 bottom left, 3 bottom right */
	private static final int[] GRAVITIES = new int[] {
			Gravity.TOP | Gravity.LEFT, Gravity.TOP | Gravity.RIGHT,
			Gravity.BOTTOM | Gravity.LEFT, Gravity.BOTTOM | Gravity.RIGHT };

	/** The tools entry: the app's settings are in sandbox mode, whatever the tools screen chose. */
	static boolean sTools;
	private static LinearLayout sBar;
	private static Activity sBarActivity;
	private static int sPosition = 0;

	private LCMMenubar() {
	}

	/**
	 * Shows the bar on activity; position 0 to 3 picks a corner, a negative one keeps the last.
	 */
	static void show(final Activity activity, int position) {
		if (activity == null) {
			return;
		}
		if (position >= 0) {
			sPosition = position % GRAVITIES.length;
		}
		if (sBar == null || sBarActivity != activity) {
			remove();
			sBar = build(activity);
			sBarActivity = activity;
			ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
			decor.addView(sBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, GRAVITIES[sPosition]));
		} else {
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) sBar.getLayoutParams();
			lp.gravity = GRAVITIES[sPosition];
			sBar.setLayoutParams(lp);
		}
		sBar.setVisibility(View.VISIBLE);
		sBar.bringToFront();
		MLog.d(TAG, "menubar shown at corner " + sPosition);
	}

	/** Hides the bar; show brings it back at the same corner. */
	static void hide(Activity activity) {
		if (sBar != null) {
			sBar.setVisibility(View.GONE);
			MLog.d(TAG, "menubar hidden");
		}
	}

	/** Takes the bar off its activity (the activity is going away). */
	static void remove() {
		if (sBar != null && sBar.getParent() instanceof ViewGroup) {
			((ViewGroup) sBar.getParent()).removeView(sBar);
		}
		sBar = null;
		sBarActivity = null;
	}

	private static LinearLayout build(final Activity activity) {
		LinearLayout bar = new LinearLayout(activity);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setTag("lcm_menubar");

		Button service = new Button(activity);
		service.setText(LCMSDK.text("lcm_menubar_customer_service", "客服"));
		service.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClassName(activity, CUSTOMER_SERVICE_ACTIVITY);
				try {
					activity.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					MLog.e(TAG, "no customer service screen: " + e);
					Toast.makeText(activity, LCMSDK.text("lcm_menubar_customer_service_missing",
							"客服暂不可用"), Toast.LENGTH_SHORT).show();
				}
			}
		});
		bar.addView(service);

		if (sTools) {
			Button tools = new Button(activity);
			tools.setText(LCMSDK.text("lcm_menubar_tools", "工具"));
			tools.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.startActivity(new Intent().setClassName(activity, TOOLS_ACTIVITY));
				}
			});
			bar.addView(tools);
		}
		return bar;
	}
}
