/*
 * Runs a developer panel where the user picks a backend environment and sandbox flag, toggles
 * debug logging, steps a stored app version number, and switches or resets the signed-in user
 * through LCMSDK. onCreate loads the layout by resource name and then runs initView, initData,
 * initAdapter and initListener in that order. Environment and version choices are written through
 * LCMToolsSpUtil as soon as they are made. The visibility of three hint TextViews is the only
 * record of pending changes; isSettingsChanged reads it to block closing, switching or resetting
 * with a restart notice.
 */
package com.sydelix.lcm.sdk.tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.sydelix.alliance.utils.RalnevanResource;
import com.sydelix.lcm.sdk.LCMError;
import com.sydelix.lcm.sdk.LCMSDK;
import com.sydelix.lcm.sdk.user.IdBean;
import com.sydelix.lcm.sdk.user.User;
import com.sydelix.lcm.view.LCMListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * LCM 工具
 * <p>
 * 用于切换环境、日志模式、用户切换等
 */
public class LCMTools extends Activity implements View.OnClickListener {

    /**
     * Set to the newest instance in onCreate and cleared in onDestroy, so getActivity returns null
     * when no panel is alive.
     */
    public static Activity sActivity;

    /**
     * Static, so it outlives any one panel; while it is null, user switching and resetting only
     * show a toast.
     */
    private static OnUserChangeListener mUserChangeListener;
    // 用户Id列表
    private List<IdBean> mIdBeanList = new ArrayList<IdBean>();
    // 环境列表
    private List<LCMToolsEnvEntity> mEnvEntityList = new ArrayList<LCMToolsEnvEntity>();
    /**
     * Scrolled back to the top after the user list fills, because the list grows after the panel
     * is shown.
     */
    private ScrollView mRootScrollView;

    // LCM GUI相关
    private RalnevanResource mResource;
    private LinearLayout userReset;
    private LCMListView mLCMUserListView;
    private LCMListView mLCMEnvListView;
    private ImageView mCloseBtn;
    private ImageView mVersionUp;
    private ImageView mVersionDown;
    private TextView mVersionTv;
    /**
     * These three hints act as flags: VISIBLE means that setting differs from the value the panel
     * opened with.
     */
    private TextView mVersionSettingChanged;
    private TextView mEnvSettingChanged;
    private TextView mLogSettingChanged;
    private CheckBox logSwitch;
    // LCM 适配器
    private LCMToolsSwitchUserAdapter mUserAdapter;
    private LCMToolsEnvAdapter mEnvAdapter;

    // 环境切换本地存储
    private LCMToolsSpUtil mChangeEnvSpUtils;

    // App版本
    private float mChangedVersion;
    /**
     * mCurrentAppVersion is the baseline read at open; mChangedVersion is the value being edited
     * and is compared against it.
     */
    private float mCurrentAppVersion;

    // 环境
    private String mEnv;
    /**
     * Sandbox is stored as the string "true" or "false", matching the third field of each
     * LCMToolsEnvEntity.
     */
    private String mSandBox;
    // 是否改变过日志模式的开关
    private boolean isChangedLogMode = false;

    public static Activity getActivity() {
        return sActivity;
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sActivity = this;
        mResource = RalnevanResource.getInstance();
        // The layout and every view id are looked up by name through RalnevanResource.
        setContentView(mResource.getLayoutForId("lcm_sdk_tools"));

        mChangeEnvSpUtils = new LCMToolsSpUtil(this);

        // initView must run first because initData writes to mVersionTv, and initAdapter binds the
        // lists that initData fills.
        initView();
        initData();
        initAdapter();
        initListener();
    }

    private void initView() {
        mRootScrollView = (ScrollView) findViewById(mResource.getId("lcm_tool_root_layout"));
        mCloseBtn = (ImageView) findViewById(mResource.getId("lcm_tool_close"));
        mVersionUp = (ImageView) findViewById(mResource.getId("lcm_tool_version_up"));
        mVersionDown = (ImageView) findViewById(mResource.getId("lcm_tool_version_down"));
        mVersionTv = (TextView) findViewById(mResource.getId("lcm_env_tool_version_tv"));
        mVersionSettingChanged = (TextView) findViewById(mResource.getId("lcm_tool_version_changed"));
        mEnvSettingChanged = (TextView) findViewById(mResource.getId("lcm_tool_env_changed"));
        logSwitch = (CheckBox) findViewById(mResource.getId("lcm_tool_log_switch"));
        mLogSettingChanged = (TextView) findViewById(mResource.getId("lcm_tool_log_changed"));
        userReset = (LinearLayout) findViewById(mResource.getId("lcm_tool_user_reset"));
        mLCMUserListView = (LCMListView) findViewById(mResource.getId("lcm_tool_user_listview"));
        mLCMEnvListView = (LCMListView) findViewById(mResource.getId("lcm_tool_env_listview"));
    }

    @SuppressLint("DefaultLocale")
    private void initData() {
        mEnv = mChangeEnvSpUtils.getCommonString("CONFIG_ENV");
        mSandBox = mChangeEnvSpUtils.getCommonString("CONFIG_SANDBOX");

        // 初始化环境
        mEnvEntityList.clear();
        mEnvEntityList.add(new LCMToolsEnvEntity("stage", "stage", "false"));
        mEnvEntityList.add(new LCMToolsEnvEntity("live", "live", "false"));
        // The "sand" row uses the env "live" and differs from the "live" row only in its sandbox
        // flag.
        mEnvEntityList.add(new LCMToolsEnvEntity("sand", "live", "true"));
        mEnvEntityList.add(new LCMToolsEnvEntity("dev", "dev", "false"));
        // 处理选中状态
        for (LCMToolsEnvEntity env : mEnvEntityList) {
            // Both fields must match, so a stored "live" and "true" checks only the "sand" row; a
            // stored pair that matches no entry leaves no row checked.
            if (env.getEnv().equals(mEnv) && env.getSandbox().equals(mSandBox)) {
                env.setChecked(true);
            } else {
                env.setChecked(false);
            }
        }

        /* 获取用户列表 */
        LCMSDK.getAllUserIds(LCMSDK.getLCMActivity(), new LCMSDK.OnGetAllUserIdsComplete() {
            @Override
            public void onComplete(List<IdBean> idBeanList, LCMError error) {
                // A null or empty result leaves the current list untouched, and an error shows a
                // long toast with its message.
                if (error == null) {
                    if (idBeanList == null || idBeanList.size() == 0) {
                        return;
                    }
                    mIdBeanList.clear();
                    // The adapter holds this same list instance, so replacing its contents and
                    // notifying the adapter refreshes the rows.
                    mIdBeanList.addAll(idBeanList);
                    mUserAdapter.notifyDataSetChanged();
                    // Returns to the top 150 ms later, giving the list time to lay out its new
                    // rows.
                    mRootScrollView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mRootScrollView.scrollTo(0, 0);
                        }
                    }, 150);
                } else {
                    Toast.makeText(getApplicationContext(), "getAllUserIds error, " + error.getErrorMsg(), Toast.LENGTH_LONG).show();
                }
            }
        });

        /* 获取AppVersion */
        try {
            // If the stored value cannot be parsed as a float, the version falls back to 1.0.
            mCurrentAppVersion = Float.parseFloat(mChangeEnvSpUtils.getCommonString("CONFIG_APP_VERSION"));
        } catch (NumberFormatException e) {
            mCurrentAppVersion = 1.0f;
        }
        // Shown with one decimal place in US format, so 2 displays as "appVersion: 2.0".
        mVersionTv.setText(String.format(Locale.US, "appVersion: %.1f", mCurrentAppVersion));
        mChangedVersion = mCurrentAppVersion;
    }

    private void initAdapter() {
        // Both adapters wrap the field lists directly, which is why later edits only need
        // notifyDataSetChanged.
        mEnvAdapter = new LCMToolsEnvAdapter(this, mEnvEntityList);
        mLCMEnvListView.setAdapter(mEnvAdapter);

        mUserAdapter = new LCMToolsSwitchUserAdapter(this, mIdBeanList);
        mLCMUserListView.setAdapter(mUserAdapter);
    }

    private void initListener() {
        mVersionDown.setOnClickListener(this);
        mVersionUp.setOnClickListener(this);
        mCloseBtn.setOnClickListener(this);
        userReset.setOnClickListener(this);

        //Log开关
        logSwitch.setChecked(LCMSDK.getDebugMode());
        // Attached after setChecked, so syncing the initial state does not count as a change. The
        // flag flips on each toggle, so on, off, on leaves it false and hides the hint again.
        logSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // 如果该开关前后的值不一致
                isChangedLogMode = !isChangedLogMode;
                // 设置开关
                LCMSDK.setDebugMode(isChecked);
                // 改变过提示文本显示
                if (isChangedLogMode) {
                    mLogSettingChanged.setVisibility(View.VISIBLE);
                } else {
                    mLogSettingChanged.setVisibility(View.INVISIBLE);
                }
            }
        });

        // 用户列表点击事件
        mLCMUserListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Checks run in this order: the listener must exist, the row must not be the
                // current user, and no setting may be pending.
                if (mUserChangeListener == null) {
                    Toast.makeText(getApplicationContext(), "该功能未接入，接入功能后重试！", Toast.LENGTH_SHORT).show();
                } else {
                    // A non-zero status marks the row as the current user.
                    if (mIdBeanList.get(position).getStatus() != 0) {
                        Toast.makeText(getApplicationContext(), "已经是当前用户了！", Toast.LENGTH_SHORT).show();
                    } else {
                        // With pending changes the switch does not happen; the dialog only tells
                        // the user to restart.
                        if (isSettingsChanged()) {
                            showCloseConfirmDialog();
                        } else {
                            // The id is passed as a string; when the switch completes, the
                            // listener gets the result, even if error is set, before the menubar
                            // returns and the panel closes.
                            LCMSDK.switchUser(LCMSDK.getLCMActivity(), String.valueOf(mIdBeanList.get(position).getLid()), new LCMSDK.OnSwitchUserComplete() {
                                @Override
                                public void onComplete(User fromUser, User toUser, String slidToken, LCMError error) {
                                    mUserChangeListener.onChangeUser(fromUser, toUser, slidToken, error);
                                    LCMSDK.showMenubar(LCMSDK.getLCMActivity(), -2);
                                    finish();
                                }
                            });
                        }
                    }
                }
            }
        });

        // 环境列表列表点击事件
        mLCMEnvListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //点击的是新的环境
                LCMToolsEnvEntity env = mEnvEntityList.get(position);
                // Clicking the row that is already selected does nothing, so it neither writes
                // storage again nor logs out.
                if (!env.getEnv().equals(mEnv) || !env.getSandbox().equals(mSandBox)) {
                    // 改变选中环境
                    changeEnvChecked(position);
                    // 保存环境状态
                    saveEnvStatus(env.getEnv(), env.getSandbox());
                }
            }
        });
    }

    /**
     * 切换环境后更改选中状态
     */
    private void changeEnvChecked(int pos) {
        // Clears every row first so exactly one row is checked afterwards.
        for (int i = 0; i < mEnvEntityList.size(); i++) {
            mEnvEntityList.get(i).setChecked(false);
        }
        mEnvEntityList.get(pos).setChecked(true);
        mEnvAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // Ids are compared against name lookups because the layout's ids are not constants here.
        int id = v.getId();
        // IDs are resolved by name through RalnevanResource, matching how the layout itself is loaded.
        if (id == mResource.getId("lcm_tool_close")) {
            if (isSettingsChanged()) {
                showCloseConfirmDialog();
            } else {
                LCMSDK.showMenubar(LCMSDK.getLCMActivity(), -2);
                finish();
            }
        } else if (id == mResource.getId("lcm_tool_user_reset")) {
            resetUser();
        } else if (id == mResource.getId("lcm_tool_version_down")) {
            changeAppVersion(false);
        } else if (id == mResource.getId("lcm_tool_version_up")) {
            changeAppVersion(true);
        }
    }

    @SuppressLint({"DefaultLocale", "SetTextI18n"})
    private void changeAppVersion(boolean increase) {
        if (increase) {
            // Steps by a whole 1.0 with no upper limit.
            mChangedVersion++;
        } else {
            // Stepping down stops at 1, so 3.0 goes to 2.0, then 1.0, and then stays at 1.0.
            if (mChangedVersion <= 1) {
                mChangedVersion = 1;
            } else {
                mChangedVersion--;
            }
        }

        String showVersion = String.format(Locale.US, "%.1f", mChangedVersion);
        mVersionTv.setText("appVersion: " + showVersion);
        // Saved immediately in the same "%.1f" form that initData() parses, with a decimal point
        // whatever the device's locale.
        mChangeEnvSpUtils.setCommonString("CONFIG_APP_VERSION", showVersion);

        // Whole steps on these small floats are exact, so going 2.0 to 3.0 and back to 2.0 matches
        // the baseline and hides the hint.
        if (mChangedVersion == mCurrentAppVersion) {
            mVersionSettingChanged.setVisibility(View.INVISIBLE);
        } else {
            mVersionSettingChanged.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Must be called before the user-switch or reset actions are used; it replaces any earlier
     * listener for all panels.
     */
    public static void setOnUserChangeListener(OnUserChangeListener listener) {
        mUserChangeListener = listener;
    }

    /**
     * Uses the same gating as a user-row click, except there is no current-user check.
     */
    private void resetUser() {
        if (mUserChangeListener == null) {
            Toast.makeText(getApplicationContext(), "该功能未接入，接入功能后重试！", Toast.LENGTH_SHORT).show();
        } else {
            if (isSettingsChanged()) {
                showCloseConfirmDialog();
            } else {
                LCMSDK.resetUser(LCMSDK.getLCMActivity(), new LCMSDK.OnResetUserComplete() {
                    @Override
                    public void onComplete(User fromUser, User toUser, String slidToken, LCMError error) {
                        mUserChangeListener.onResetUser(fromUser, toUser, slidToken, error);
                        LCMSDK.showMenubar(LCMSDK.getLCMActivity(), -2);
                        finish();
                    }
                });
            }
        }
    }

    /**
     * 保存环境状态
     *
     * @param env     环境
     * @param sandbox 是否为沙盒
     */
    private void saveEnvStatus(String env, String sandbox) {
        // Updated first so the row click handler treats the new row as the current one.
        mEnv = env;
        mSandBox = sandbox;

        mChangeEnvSpUtils.setCommonString("CONFIG_ENV", env);
        mChangeEnvSpUtils.setCommonString("CONFIG_SANDBOX", sandbox);

        // 换环境要退出登录
        LCMSDK.logout();

        // Unlike the log and version hints, this hint is never hidden again while the panel is
        // open.
        mEnvSettingChanged.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        if (isSettingsChanged()) {
            showCloseConfirmDialog();
        } else {
            // Back calls showMenubar without the -2 argument that the close button and the user
            // callbacks pass.
            LCMSDK.showMenubar(LCMSDK.getLCMActivity());
            finish();
        }
    }

    private boolean isSettingsChanged() {
        // Any one visible hint counts as a pending change.
        return mEnvSettingChanged.getVisibility() == View.VISIBLE || mLogSettingChanged.getVisibility() == View.VISIBLE || mVersionSettingChanged.getVisibility() == View.VISIBLE;
    }

    /**
     * 显示关闭本界面提示框
     */
    private void showCloseConfirmDialog() {
        // The only button just dismisses the dialog; the panel stays open.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setMessage("设置已经修改，需要重新启动应用才能生效！").setPositiveButton("知道了", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        // Because the dialog cannot be cancelled by back or an outside tap, only the button closes
        // it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hides the menubar on every resume; each finishing path shows it again.
        LCMSDK.hideMenubar(LCMSDK.getLCMActivity());
    }

    @Override
    protected void onDestroy() {
        // Clears the static reference so getActivity stops returning this destroyed panel.
        if (sActivity != null) {
            sActivity = null;
        }
        super.onDestroy();
    }

    /**
     * Implemented by the host and installed through setOnUserChangeListener; each method receives
     * the LCMSDK result, error included, just before the panel finishes.
     */
    public interface OnUserChangeListener {
        void onChangeUser(User fromUser, User toUser, String slidToken, LCMError error);

        void onResetUser(User fromUser, User toUser, String slidToken, LCMError error);
    }
}
