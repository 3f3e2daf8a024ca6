/*
 * Runs the native login screen: a first bar with one-click login and an account button, a second
 * bar with name and password fields and third-party login entries, and a help dialog that slides
 * up over them. onCreate reads the display size first, because image scaling and view sizes are
 * computed from it, and then wires the click listeners. Help and third-party buttons open
 * WeakAccountActivity with a URL from RequestUtils, while the login buttons hand off to the
 * NativeLoginTask singleton. currentLayout and isProblemShowed are shared by the click handlers,
 * the back key and the animation callbacks, and the callbacks check them again because a later
 * transition may have cancelled their animation. onResume decides which third-party buttons are
 * shown from the server region and the manifest metadata.
 */
package com.ralnevan.android.cn.nativelogin.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.Ralnevan.Region;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.cn.GlobalVAR;
import com.sydelix.alliance.utils.RalnevanResource;
import com.ralnevan.android.cn.nativelogin.http.NativeLoginTask;
import com.ralnevan.android.cn.nativelogin.model.RequestUtils;
import com.ralnevan.android.cn.nativelogin.utils.AnimFactory;
import com.ralnevan.android.cn.nativelogin.utils.ImageManager;
import com.ralnevan.android.cn.nativelogin.weakaccount.WeakAccountActivity;
import com.ralnevan.android.cn.resumingad.CNAdController;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.MLog;

public class RalnevanLoginActivity extends Activity {
    /**
     * Because a field hides a type of the same simple name in expressions, every R.getId,
     * R.getString and R.getDrawableForId call in this class goes through this instance, which is
     * assigned in onCreate.
     */
    private RalnevanResource R;
    private ImageView autoLoginBtn;
    private ImageView accountBtn;
    private RelativeLayout firstBar;
    private RelativeLayout secondBar;
    private ImageView bgImg;
    private ImageView firstBgImg;
    private View registerBtn;
    private View sinaBtn;
    private View tencentBtn;
    private View facebookBtn;
    private View yahooBtn;
    private View backToSecond;
    private View gotoBtn;
    private ImageView thirdBg;
    /**
     * Holds FIRSTBAR or SECONDBAR; the initial 0 equals FIRSTBAR, so the screen starts on the
     * first bar.
     */
    private int currentLayout = 0;
    /**
     * height and width are the short and long display sides, so they do not change with rotation;
     * mWidth and mHeight are the sides in the current orientation. For a 1080x1920 portrait
     * screen, mWidth is 1080, mHeight 1920, width 1920 and height 1080.
     */
    private int height;
    private int width;
    private int mHeight;
    private int mWidth;
    private EditText nameEdit,pwdEdit;
    private final int FIRSTBAR = 0;
    private final int SECONDBAR = 1;
    private ImageView problem;
    private RelativeLayout problemLayout;
    private View forgetPwd;
    private View contactCs;
    private View otherAccount;
    private View cancelBtn;
    /**
     * Set true as soon as showProblemDialog starts and false as soon as hideProblemDialog starts,
     * so it reflects the target state even while the slide is still running.
     */
    private boolean isProblemShowed;
    private RelativeLayout problemDialog;
    /**
     * The vertical distance the help dialog slides; it stays 0 until the dialog has been laid out.
     */
    private float dialogHeight;
    /**
     * Slide duration in milliseconds for the bar transitions, set by reSetLayout: 400 in portrait
     * and 550 otherwise.
     */
    private int animDuration;
    private final String TAG = "RalnevanLoginActivity";
    private ImageManager imageManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared resource helper must be initialized with the application context before
        // getInstance is used for lookups.
        RalnevanResource.getInstance().initialize(this.getApplicationContext());
        R = RalnevanResource.getInstance();
        setContentView(R.getLayoutForView("ralnevan_login_main"));
        // Must run before initViewImage and setViewSize, which read mWidth, width and height.
        setSize();
        imageManager = new ImageManager(this);
        Ralnevan.setCurrentActivity(this);
        CNAdController.counter = 0;

        // initView must come first because every later step uses the views it finds.
        initView();
        initViewImage();
        setViewSize();
        initViewEvent();
    }

    private void initView() {
        autoLoginBtn = (ImageView) findViewById(R.getId("ralnevan_login_auto_btn"));
        accountBtn = (ImageView) findViewById(R.getId("ralnevan_login_account_btn"));
        bgImg = (ImageView) findViewById(R.getId("ralnevan_login_main_bg"));
        firstBgImg = (ImageView) findViewById(R.getId("ralnevan_login_firstbar_bg"));
        firstBar = (RelativeLayout) findViewById(R.getId("ralnevan_login_firstbar"));
        secondBar = (RelativeLayout) findViewById(R.getId("ralnevan_login_secondbar"));
        registerBtn = findViewById(R.getId("ralnevan_login_regist_btn"));
        sinaBtn = findViewById(R.getId("ralnevan_login_other_btn1"));
        tencentBtn = findViewById(R.getId("ralnevan_login_other_btn2"));
        facebookBtn = findViewById(R.getId("ralnevan_login_other_btn3"));
        yahooBtn = findViewById(R.getId("ralnevan_login_other_btn4"));
        thirdBg = (ImageView) findViewById(R.getId("ralnevan_login_thirdbar_bg"));
        backToSecond = findViewById(R.getId("ralnevan_login_backtosecond"));
        problem = (ImageView) findViewById(R.getId("ralnevan_login_problem"));
        gotoBtn = findViewById(R.getId("ralnevan_login_goto_btn"));
        nameEdit = (EditText) findViewById(R.getId("ralnevan_login_name"));
        pwdEdit = (EditText) findViewById(R.getId("ralnevan_login_pwd"));
        problemLayout = (RelativeLayout) findViewById(R.getId("ralnevan_login_problem_bg"));
        problemDialog = (RelativeLayout) findViewById(R.getId("ralnevan_login_problem_dialog"));
        // The dialog has not been laid out yet during onCreate, so this usually reads 0;
        // showProblemDialog measures it again on first use.
        dialogHeight = problemDialog.getHeight();
        forgetPwd = findViewById(R.getId("ralnevan_login_forget_pwd"));
        contactCs = findViewById(R.getId("ralnevan_login_contact_cs"));
        otherAccount = findViewById(R.getId("ralnevan_login_other_account"));
        cancelBtn = findViewById(R.getId("ralnevan_login_cancel"));
    }
    
    private void initViewImage(){
        Bitmap first;
        if(this.getResources()
                .getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            first = imageManager.getBitmap(R.getDrawableForId("ralnevan_login_bg_l"));
            bgImg.setImageBitmap(imageManager.getBitmap(R.getDrawableForId("ralnevan_login_main_bg_l")));
        } else {
            first = imageManager.getBitmap(R.getDrawableForId("ralnevan_login_bg_p"));
            bgImg.setImageBitmap(imageManager.getBitmap(R.getDrawableForId("ralnevan_login_main_bg_p")));
        }
        // Scales the first-bar image to the screen width while keeping its aspect ratio; for
        // example, a 640x320 bitmap on a 1080-wide screen gives 320*1080/640 = 540. Multiplying
        // before dividing avoids losing precision to integer division.
        int h = first.getHeight()*mWidth/first.getWidth();
        LayoutParams fp = (LayoutParams) firstBgImg.getLayoutParams();
        fp.width = mWidth;
        fp.height = h;
        firstBgImg.setLayoutParams(fp);
        firstBgImg.setImageBitmap(first);
        // These images are sized from height, the short display side, so they keep the same size
        // in both orientations.
        thirdBg.setImageBitmap(imageManager.getCorrectSizeBitmap(R.getDrawableForId("ralnevan_login_bg"), height));
        problem.setImageBitmap(imageManager.getCorrectSizeBitmap(R.getDrawableForId("ralnevan_login_problem"), height));
        ImageView nameInputBg = (ImageView) findViewById(R.getId("ralnevan_login_name_bg"));
        nameInputBg.setImageBitmap(imageManager.getCorrectSizeBitmap(R.getDrawableForId("ralnevan_login_input_name"), height));
        ImageView pwdInputBg = (ImageView) findViewById(R.getId("ralnevan_login_pwd_bg"));
        pwdInputBg.setImageBitmap(imageManager.getCorrectSizeBitmap(R.getDrawableForId("ralnevan_login_input_pwd"), height));
    }
    
    @Override
    protected void onDestroy() {
        // Recycling errors are logged and swallowed so that super.onDestroy still runs.
        try {
            imageManager.recycleBitmaps();
        } catch (Exception e) {
            MLog.e(TAG, "recycleBitmaps error - " + this.getClass().getName());
        }
        super.onDestroy();
        MLog.e(TAG, "finish onDestroy - " + this.getClass().getName());
    }
    
    private void initViewEvent() {
        accountBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                goToSecondLayout();
            }
        });

        autoLoginBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // One-click login; the singleton task takes over from here.
                NativeLoginTask task = NativeLoginTask.getInstance();
                task.doOneClickTask();
            }
        });

        registerBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Registration and each third-party login below follow the same pattern: build a
                // URL, open it in WeakAccountActivity, then record this activity in
                // ActivityWarehouse.
                RequestUtils requestUtils = new RequestUtils(v.getContext());
                String url = requestUtils.getPhoneRegistUrl();
                WeakAccountActivity.actionWeakAccount(v.getContext(), url, true);
                ActivityWarehouse.addActivity(RalnevanLoginActivity.this);
            }
        });

        sinaBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                RequestUtils requestUtils = new RequestUtils(v.getContext());
                String url = requestUtils.getSinaLoginUrl();
                WeakAccountActivity.actionWeakAccount(v.getContext(), url, true);
                ActivityWarehouse.addActivity(RalnevanLoginActivity.this);
            }
        });
        tencentBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                RequestUtils requestUtils = new RequestUtils(v.getContext());
                String url = requestUtils.getQqLoginUrl();
                WeakAccountActivity.actionWeakAccount(v.getContext(), url, true);
                ActivityWarehouse.addActivity(RalnevanLoginActivity.this);
            }
        });
        facebookBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                RequestUtils requestUtils = new RequestUtils(v.getContext());
                String url = requestUtils.getFacebookLoginUrl();
                WeakAccountActivity.actionWeakAccount(v.getContext(), url, true);
                ActivityWarehouse.addActivity(RalnevanLoginActivity.this);
            }
        });
        yahooBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                RequestUtils requestUtils = new RequestUtils(v.getContext());
                String url = requestUtils.getYahooLoginUrl();
                WeakAccountActivity.actionWeakAccount(v.getContext(), url, true);
                ActivityWarehouse.addActivity(RalnevanLoginActivity.this);
            }
        });

        backToSecond.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                // Hides the soft keyboard; if nothing has focus, getCurrentFocus returns null and
                // the resulting exception is caught, so the navigation below still runs.
                InputMethodManager im = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                im.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(),
                                                InputMethodManager.HIDE_NOT_ALWAYS);                
                }catch(NullPointerException e){
                    e.printStackTrace();
                }catch(Exception e){
                    e.printStackTrace();
                }
                // Only acts from the second bar; an open help dialog is closed first so that it
                // does not stay over the first bar.
                if (currentLayout == SECONDBAR) {
                    if(isProblemShowed){
                        hideProblemDialog();
                    }
                    backToFirstLayout();
                }
            }
        });
        problem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager im = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                if (getCurrentFocus() != null) // no view has focus in touch mode until a field is tapped
                im.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(),
                                                InputMethodManager.HIDE_NOT_ALWAYS);
                showProblemDialog();
            }
        });
        gotoBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both values are trimmed and passed on as they are, even when empty; any
                // validation is left to NativeLoginTask.
                String name = nameEdit.getText().toString().trim();
                String pwd = pwdEdit.getText().toString().trim();
                NativeLoginTask.getInstance().doApiLoginTask(name, pwd);
            }
        });
        
        // Tapping the dimmed area around the dialog closes it.
        problemLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideProblemDialog();
            }
        });
        
        cancelBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideProblemDialog();
            }
        });
        // Like the login buttons, this records the activity in ActivityWarehouse; the
        // customer-service and password links below do not.
        otherAccount.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                RequestUtils requestUtils = new RequestUtils(v.getContext());
                String url = requestUtils.getSnsLoginUrl();
                WeakAccountActivity.actionWeakAccount(v.getContext(), url, true);
                ActivityWarehouse.addActivity(RalnevanLoginActivity.this);
                hideProblemDialog();
            }
        });
        contactCs.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                RequestUtils requestUtils = new RequestUtils(v.getContext());
                String url = requestUtils.getCsInfoUrl();
                WeakAccountActivity.actionWeakAccount(v.getContext(), url, true);
                hideProblemDialog();
            }
        });
        forgetPwd.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                RequestUtils requestUtils = new RequestUtils(v.getContext());
                String url = requestUtils.getPickPWDUrl();
                WeakAccountActivity.actionWeakAccount(v.getContext(), url, true);
                hideProblemDialog();
            }
        });
        // Giving the dialog its own listener makes it consume taps on its area, so they do nothing
        // rather than passing to a view behind it.
        problemDialog.setOnClickListener(new OnClickListener() {
           @Override
            public void onClick(View v) {
                //Do nothing
            } 
        });
    }

    /**
     * Slides the dialog in from dialogHeight below its resting place to 0 over 300 ms; it does
     * nothing while the dialog is already marked as shown.
     */
    protected void showProblemDialog() {
        if(!isProblemShowed){
            isProblemShowed=true;
            problemLayout.setVisibility(View.VISIBLE);
            // initView read the height before layout, so it is measured again here the first time
            // it is still 0.
            if(dialogHeight == 0){
                dialogHeight = problemDialog.getHeight();
            }
            TranslateAnimation problemShowAnim = AnimFactory.createTranslateAnimation(
                    0, 0,dialogHeight, 0,300);
            // Cancels any hide slide still running; that slide's end callback then finds
            // isProblemShowed true and leaves the layout visible.
            problemDialog.clearAnimation();
            problemDialog.startAnimation(problemShowAnim);
        }
    }
    
    /**
     * Reverses showProblemDialog by sliding from 0 down to dialogHeight. The flag is cleared
     * before the slide so that a show during it is accepted, and problemLayout only turns
     * INVISIBLE once the slide ends.
     */
    private void hideProblemDialog() {
        if(isProblemShowed){
            isProblemShowed=false;
            TranslateAnimation problemHideAnim = 
                    AnimFactory.createTranslateAnimation(0, 0,0,dialogHeight ,300);
                    problemHideAnim.setAnimationListener(new AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }
                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // A show that cleared this animation has already made the dialog visible.
                            if (!isProblemShowed)
                            problemLayout.setVisibility(View.INVISIBLE);
                        }
                    });
            problemDialog.clearAnimation();
            problemDialog.startAnimation(problemHideAnim);
        }
    }

    /**
     * Fades the first bar from 1 to 0.1 over 300 ms while the second bar slides in from mWidth to
     * 0, starting 100 ms later. currentLayout is updated before the animations start so that the
     * end callbacks and the back key see the new state.
     */
    private void goToSecondLayout() {
        if (currentLayout == SECONDBAR)
            return;
        currentLayout = SECONDBAR;
        AlphaAnimation firstOutAnim = AnimFactory.createAlphaAnimation(1, 0.1f, 300);
        firstOutAnim.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // Clearing the fade on the way back also ends it; the first bar then stays shown.
                if (currentLayout == SECONDBAR)
                firstBar.setVisibility(View.INVISIBLE);
            }
        });
        firstBar.clearAnimation();
        firstBar.startAnimation(firstOutAnim);
        
        // The second bar must be visible before its slide starts, or it would not be drawn during
        // the animation.
        secondBar.setVisibility(View.VISIBLE);
        TranslateAnimation secondInAnim = AnimFactory.createTranslateAnimation(mWidth, 0, 0, 0,animDuration);
        secondInAnim.setStartOffset(100);
        secondBar.clearAnimation();
        secondBar.startAnimation(secondInAnim);
    }
    
    /**
     * Mirrors goToSecondLayout: the second bar slides out to the right over animDuration while the
     * first bar fades back from 0.1 to 1 after a 100 ms offset.
     */
    private void backToFirstLayout(){
        if (currentLayout == FIRSTBAR)
            return;
        currentLayout = FIRSTBAR;
        TranslateAnimation secondOutAnim = AnimFactory.createTranslateAnimation(0, mWidth, 0, 0,animDuration);
        secondOutAnim.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // Clearing the slide on the way to the second bar also ends it; that bar then stays shown.
                if (currentLayout == FIRSTBAR)
                secondBar.setVisibility(View.INVISIBLE);
            }
        });
        secondBar.clearAnimation();
        secondBar.startAnimation(secondOutAnim);
        
        firstBar.setVisibility(View.VISIBLE);
        AlphaAnimation firstInAnim = AnimFactory.createAlphaAnimation(0.1f, 1, 300);
        firstInAnim.setStartOffset(100);
        firstBar.clearAnimation();
        firstBar.startAnimation(firstInAnim);
    }
    
    /**
     * Sizes are taken from the long and short display sides, so they hold for both orientations
     * and are not recomputed on rotation. On 1080x1920 this gives an account button of 1920*16/100
     * = 307, a back button of 1080*14/100 = 151 and a register button of 1080/4 = 270.
     */
    private void setViewSize() {
        reSetLayout();

        LinearLayout.LayoutParams accountParams = (android.widget.LinearLayout.LayoutParams) accountBtn
                .getLayoutParams();
        accountParams.width = width * 16 / 100;
        accountBtn.setLayoutParams(accountParams);

        RelativeLayout.LayoutParams thirdbgParams = (android.widget.RelativeLayout.LayoutParams) thirdBg
                .getLayoutParams();
        thirdbgParams.width = height;
        thirdbgParams.height = LayoutParams.WRAP_CONTENT;
        thirdBg.setLayoutParams(thirdbgParams);

        RelativeLayout.LayoutParams backTo2Params = (android.widget.RelativeLayout.LayoutParams) backToSecond
                .getLayoutParams();
        backTo2Params.width = (height * 14 / 100);
        backTo2Params.height = LayoutParams.WRAP_CONTENT;
        backToSecond.setLayoutParams(backTo2Params);

        RelativeLayout.LayoutParams registerParams = (android.widget.RelativeLayout.LayoutParams) registerBtn
                .getLayoutParams();
        registerParams.width = (height / 4);
        registerParams.height = LayoutParams.WRAP_CONTENT;
        registerBtn.setLayoutParams(registerParams);

    }

    /**
     * Picks portrait or landscape backgrounds from the current dimensions; a square display counts
     * as landscape. In portrait, the one-click button spans the parent, and otherwise it gets half
     * the width, e.g. 1920/2 = 960.
     */
    private void reSetLayout() {
        RelativeLayout.LayoutParams autoParams = (RelativeLayout.LayoutParams) autoLoginBtn.getLayoutParams();
        Bitmap bitmap;
        Bitmap firstBgBm;
        if (mWidth < mHeight) {
            bitmap = imageManager.getBitmap(R.getDrawableForId("ralnevan_login_main_bg_p"));
            firstBgBm = imageManager.getBitmap(R.getDrawableForId("ralnevan_login_bg_p"));
            autoParams.width = LayoutParams.MATCH_PARENT;
            autoParams.height = LayoutParams.WRAP_CONTENT;
            animDuration = 400;
        } else {
            bitmap = imageManager.getBitmap(R.getDrawableForId("ralnevan_login_main_bg_l"));
            firstBgBm = imageManager.getBitmap(R.getDrawableForId("ralnevan_login_bg_l"));
            autoParams.width = (mWidth / 2);
            autoParams.height = LayoutParams.WRAP_CONTENT;
            animDuration = 550;
        }
        // Same aspect-preserving scale as initViewImage, recomputed here because mWidth changes
        // with rotation.
        int h = firstBgBm.getHeight()*mWidth/firstBgBm.getWidth();
        LayoutParams fp = (LayoutParams) firstBgImg.getLayoutParams();
        fp.width = mWidth;
        fp.height = h;
        firstBgImg.setLayoutParams(fp);
        autoLoginBtn.setLayoutParams(autoParams);
        bgImg.setImageBitmap(bitmap);
        bgImg.invalidate();
        firstBgImg.setImageBitmap(firstBgBm);
        firstBgImg.invalidate();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setSize();
        reSetLayout();
    }

    private void setSize() {
        // These are the sides in the current orientation; setSize then sorts them into the long
        // side (width) and the short side (height).
        mWidth = getWindowManager().getDefaultDisplay().getWidth();
        mHeight = getWindowManager().getDefaultDisplay().getHeight();
        width = mWidth > mHeight ? mWidth : mHeight;
        height = mWidth > mHeight ? mHeight : mWidth;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if(currentLayout == FIRSTBAR){
                DialogInterface.OnClickListener positiveButtonOnClickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        MLog.v(TAG, "Gobby- exit app");
                        exitApp();
                    }
                };
                DialogInterface.OnClickListener negativeButtonOnClickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //Do nothing
                    }
                };

                // Title, message and button labels are looked up by resource name through R.
                showConfirmDialog(this,
                        R.getString("mbga_note"),
                        R.getString("exit"),
                        R.getString("mbga_ok"), positiveButtonOnClickListener,
                        R.getString("mbga_cancel"), negativeButtonOnClickListener);
                result = true;
            } else {
                if(currentLayout == SECONDBAR){
                    if(isProblemShowed){
                        hideProblemDialog();
                    } else {
                        backToFirstLayout();
                    }
                }
                result = true;
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
    
    /**
     * Finishes the game activity, ignoring any exception such as when it is not set, then finishes
     * this activity and ends the process with System.exit(0).
     */
    protected void exitApp(){
        MLog.v(TAG, "Gobby- exit app");
        try{
            GlobalVAR.gameActivity.finish();
        }catch(Exception e){
        }
        finish();
        System.exit(0);
    }
    
    protected void showConfirmDialog(Activity activity, String title, String msg,
            String positiveButtonRes , DialogInterface.OnClickListener positiveButtonOnClickListener,
            String negativeButtonRes, DialogInterface.OnClickListener negativeButtonOnClickListener) {
        // Builds and shows a two-button dialog; the caller supplies both listeners.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(positiveButtonRes, positiveButtonOnClickListener)
                .setNegativeButton(negativeButtonRes, negativeButtonOnClickListener)
                .show();
    }

	/**
	 * Single-button variant of showConfirmDialog.
	 */
	protected void showAlertDialog(Activity activity, String title, String msg,
            String positiveButtonRes,
            DialogInterface.OnClickListener positiveButtonOnClickListener) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(msg)
                .setPositiveButton(positiveButtonRes, positiveButtonOnClickListener)
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this activity again, since another activity may have become current while this
        // one was paused.
        Ralnevan.setCurrentActivity(this);
        Region region;
        // Each provider defaults to shown and is turned off only when its manifest metadata value
        // is exactly "hide".
        boolean facebook = true;
        boolean yahoo = true;
        boolean tencent = true;
        boolean sina = true;
        try {
            region = ServerConfig.getInstance()
                    .getRegion();
            try{
                ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                if(appInfo.metaData!=null){
                    String f = appInfo.metaData.getString("facebook");
                    if(f!=null && "hide".equals(f)){
                        facebook=false;
                    }
                    String y = appInfo.metaData.getString("yahoo");
                    if(y!=null && "hide".equals(y)){
                        yahoo=false;
                    }
                    String t = appInfo.metaData.getString("tencent");
                    if(t!=null && "hide".equals(t)){
                        tencent=false;
                    }
                    String s = appInfo.metaData.getString("sina");
                    if(s!=null && "hide".equals(s)){
                        sina=false;
                    }
                }
            }catch(NameNotFoundException e){
                  // If the package info cannot be read, all four flags keep their default of true.
                  e.printStackTrace();
              } 
        } catch (SDKException e) {
            // If the region cannot be read, the method returns before changing any button
            // visibility, so the layout's defaults stay.
            MLog.e(TAG, "getBalanceButton error:", e);
            return;
        }
        // In the TW region, Sina and Tencent are always hidden, and Facebook and Yahoo are made
        // visible unless flagged; a "hide" value for them only skips the call, leaving the
        // layout's visibility. In other regions, only Tencent and Sina can be hidden, and Facebook
        // and Yahoo are left untouched.
        if(region==Region.TW){
            sinaBtn.setVisibility(View.GONE);
            tencentBtn.setVisibility(View.GONE);
            if(facebook){
                facebookBtn.setVisibility(View.VISIBLE);
            }
            if(yahoo){
                yahooBtn.setVisibility(View.VISIBLE);
            }
        }else{
            if(!tencent){
                tencentBtn.setVisibility(View.GONE);
            }
            if(!sina){
                sinaBtn.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Uses the activity-managed dialog mechanism; the first call for this id creates the dialog
     * through onCreateDialog, and later calls reuse it.
     */
    public void showProgressDialog(){
        showDialog(LOADING_DIALOG);
    }
    
    /**
     * The id used by showProgressDialog, onCreateDialog and dismissDialogIfExist.
     */
    private final int LOADING_DIALOG = 0;
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case LOADING_DIALOG: {
            ProgressDialog loadDialog = new ProgressDialog(this);
            loadDialog.setMessage("Loading...");
            loadDialog.setIndeterminate(true);
            loadDialog.setCancelable(true);
            loadDialog.setCanceledOnTouchOutside(false);
            dialog = loadDialog;
            break;
        } 
        default:
            dialog = null;
        }
        return dialog;
    }
    
    public void dismissDialogIfExist(){
        try {
            // The catch covers the case where no dialog with this id has been created, so callers
            // can call this without checking first.
            dismissDialog(LOADING_DIALOG);
        } catch (Exception e) {
            Log.i("No dialog", "Dialog:0 missing.");
        }
    }
}
