/*
 * Stand-in for what the channel SDK's screens (DKContainerActivity, DKPaycenterActivity) share: each serves
 * one function code of DkPlatform.invokeActivity, in the orientation of DkPlatformSettings, and answers its
 * request once through DkPlatform.respond (any other function code is answered with state_code -1).
 */
package com.duoku.platform.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import com.duoku.platform.DkPlatform;
import com.duoku.platform.DkPlatformSettings;

public abstract class DkScreenActivity extends Activity {

    private int mRequestId;

    /** The function code this screen serves. */
    protected abstract int function();

    /** Builds the screen for a request of that function. */
    protected abstract void show();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRequestId = getIntent().getIntExtra(DkPlatform.EXTRA_REQUEST_ID, 0);
        int functionCode = getIntent().getIntExtra("function_code", 0);
        DkPlatformSettings settings = DkPlatform.getSettings();
        if (settings != null) {
            setRequestedOrientation(settings.getOrient() == DkPlatformSettings.SCREEN_ORIENTATION_LANDSCAPE
                    ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if (functionCode != function()) {
            answer(DkPlatform.answer(-1, "unknown function " + functionCode));
            finish();
            return;
        }
        show();
    }

    /** Answers the request (DkPlatform drops any later answer of it). */
    protected void answer(String json) {
        DkPlatform.respond(mRequestId, json);
    }

    /** The app's id resource of that name (so a view can be found by its id name), or a new id. */
    protected int viewId(String name) {
        int id = getResources().getIdentifier(name, "id", getPackageName());
        return id != 0 ? id : View.generateViewId();
    }
}
