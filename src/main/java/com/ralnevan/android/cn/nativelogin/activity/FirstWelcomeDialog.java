/*
 * Shows a welcome dialog whose layout and view ids are resolved by name through the
 * RalnevanResource singleton. Construction inflates the layout, sizes the main panel to the
 * shorter screen side and wires the button to dismiss the dialog. setContent then fills the title,
 * body and button text, and it only works after construction because it looks those views up in
 * the inflated layout.
 */
package com.ralnevan.android.cn.nativelogin.activity;

import android.app.Dialog;
import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydelix.alliance.utils.RalnevanResource;

public class FirstWelcomeDialog extends Dialog{
	private RalnevanResource R;
	public FirstWelcomeDialog(Context context, int theme) {
		super(context, theme);
		init(context);
	}
	public FirstWelcomeDialog(Context context) {
		super(context);
		init(context);
	}
	private void init(Context context) {
		// Initializes the shared resource helper before any lookup, since the layout and id
		// lookups that follow depend on it.
		RalnevanResource.getInstance().initialize(getContext());
		R = RalnevanResource.getInstance();
		setContentView(R.getLayoutForView(
				"ralnevan_login_welcome_dialog"));
		int screenWidth = getWindow().getWindowManager().getDefaultDisplay().getWidth();
		int screenHeight = getWindow().getWindowManager().getDefaultDisplay().getHeight();
		// Width becomes the smaller screen dimension: a 1080x1920 portrait screen gives 1080, and
		// a 1920x1080 landscape screen also gives 1080.
		int width = screenHeight;
		if(screenWidth <= screenHeight) width = screenWidth;
		
		RelativeLayout main =  (RelativeLayout) findViewById(R.getId("welcome_main"));
		RelativeLayout.LayoutParams mainParam = (RelativeLayout.LayoutParams) main.getLayoutParams();
		mainParam.width = width;
		mainParam.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		main.setLayoutParams(mainParam);
		
		ImageView bg = (ImageView) findViewById(R.getId("background_img"));
		View btn = findViewById(R.getId("welcome_btn"));
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FirstWelcomeDialog.this.dismiss();
			}
		});
	}
	
	public void setContent(String title, String content, String btnTitle) {
		TextView welcome_title = (TextView) findViewById(R.getId("welcome_title"));
		TextView welcome_text = (TextView) findViewById(R.getId("welcome_text"));
		// The scrolling movement method lets a long welcome text scroll inside its TextView, and
		// disabling fading keeps the scrollbar visible.
		welcome_text.setMovementMethod(ScrollingMovementMethod.getInstance());
		welcome_text.setScrollbarFadingEnabled(false);
		TextView welcome_btn_text = (TextView) findViewById(R.getId("welcome_btn_text"));
		
		welcome_title.setText(title);
		welcome_text.setText(content);
		welcome_btn_text.setText(btnTitle);
	}
	
}
