package com.sydelix.lcm.customerserviceprovider;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.lang.SDKException;
import com.sydelix.lcm.customerserviceprovider.views.LcmChatFragment;
import com.sydelix.lcm.sdk.LCMSDK;

/**
 * The customer-service screen (started by the menubar): hosts the chat with the server's
 * customer-service domain, the web url of the server settings.
 */
public class CustomerServiceProvider extends Activity {

    private static final String TAG = "CustomerServiceProvider";
    private static CustomerServiceProvider sInstance;

    /** Told when the chat comes to the front and leaves it. */
    public interface LifeCycleListener {
        void onResume(Activity activity);

        void onPause(Activity activity);
    }

    /** The chat screen runs the SDK's life cycle while it covers the game. */
    private final LifeCycleListener lifeCycleListener = new LifeCycleListener() {
        @Override
        public void onResume(Activity activity) {
            LCMSDK.resume(activity);
        }

        @Override
        public void onPause(Activity activity) {
            LCMSDK.pause(activity);
        }
    };

    /** The chat screen now shown, null when there is none. */
    public static CustomerServiceProvider getInstance(Context context) {
        return sInstance;
    }

    public LifeCycleListener getLifeCycleListener() {
        return lifeCycleListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
        if (savedInstanceState != null) {
            return; // the framework brings the fragment back with its arguments
        }
        String domain;
        try {
            domain = ServerConfig.getInstance().getWebUrl();
        } catch (SDKException e) {
            CSLog.e(TAG, "no server settings: " + e);
            finish();
            return;
        }
        getFragmentManager().beginTransaction()
                .add(android.R.id.content, LcmChatFragment.newInstance(domain))
                .commit();
    }

    @Override
    protected void onDestroy() {
        if (sInstance == this) {
            sInstance = null;
        }
        super.onDestroy();
    }
}
