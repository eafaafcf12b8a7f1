/*
 * Forwards connectivity-change broadcasts to the MainActivity instance as an offline or an online
 * update.
 */
package com.obledex.rummy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

public class CheckConnectivity extends BroadcastReceiver {

    public CheckConnectivity() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra reads as false, so the online path runs; any exception from the calls is
        // caught and dropped.
        boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        try {
            if(noConnectivity)
                MainActivity.getInstace().offlineUpdatefromNetworkBroadcast();
            else
                MainActivity.getInstace().onlineUpdatefromNetworkBroadcast();
        } catch (Exception e) {
        }
    }
}
