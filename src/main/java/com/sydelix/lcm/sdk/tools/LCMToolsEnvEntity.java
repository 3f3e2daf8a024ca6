package com.sydelix.lcm.sdk.tools;

/**
 * One row of the environment list: the name shown, the environment and the sandbox flag ("true" or
 * "false") it stores, and whether it is the checked one.
 */
public class LCMToolsEnvEntity {

    private final String mName;
    private final String mEnv;
    private final String mSandbox;
    private boolean mChecked;

    public LCMToolsEnvEntity(String name, String env, String sandbox) {
        mName = name;
        mEnv = env;
        mSandbox = sandbox;
    }

    public String getName() {
        return mName;
    }

    public String getEnv() {
        return mEnv;
    }

    public String getSandbox() {
        return mSandbox;
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
    }
}
