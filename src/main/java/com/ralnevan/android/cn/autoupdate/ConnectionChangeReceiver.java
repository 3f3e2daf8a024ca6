package com.ralnevan.android.cn.autoupdate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.ralnevan.android.utils.MLog;

/**
 * Listens to network changes and tells its listener when Wi-Fi comes back (the network turns
 * Wi-Fi while it was not before), so that a download can go on in the background.
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {
    private static final String TAG = "ConnectionChangeReceiver";

    /**
     * Called when Wi-Fi is connected again.
     */
    public interface IWifiConnected {
        void wifiConnected();
    }

    private IWifiConnected mIWifiConnected;
    private boolean mWifiConnected = false;

    /**
     * Registers the receiver for network changes with the context; the context must unregister it.
     */
    public static void registerNetWorkChangeReceiver(Context context, ConnectionChangeReceiver receiver) {
        receiver.mWifiConnected = NetworkUtils.isWifiConnected(context);
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(receiver, filter);
    }

    public void setIWifiConnected(IWifiConnected iWifiConnected) {
        mIWifiConnected = iWifiConnected;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        boolean wifi = NetworkUtils.isWifiConnected(context);
        MLog.d(TAG, "network changed, wifi:" + wifi + " before:" + mWifiConnected);
        boolean cameBack = wifi && !mWifiConnected;
        mWifiConnected = wifi;
        if (cameBack && mIWifiConnected != null) {
            mIWifiConnected.wifiConnected();
        }
    }
}
