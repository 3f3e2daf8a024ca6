package com.sydelix.lcm.customerserviceprovider.views;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;

/**
 * The base of the chat's fragments: keeps the activity the fragment is attached to.
 */
public class LcmCustomeFragment extends Fragment {

    protected Activity mCurrentActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCurrentActivity = (Activity) context;
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }
}
