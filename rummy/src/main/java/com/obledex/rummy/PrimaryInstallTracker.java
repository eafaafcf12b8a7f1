/*
 * Passes every broadcast it receives to WebEngage analytics as an install event, with the intent
 * unchanged.
 */
package com.obledex.rummy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.webengage.sdk.android.WebEngage;

public class PrimaryInstallTracker extends BroadcastReceiver  {

    @Override
    public void onReceive(Context context, Intent intent) {
            WebEngage.get().analytics().installed(intent);
    }
}
