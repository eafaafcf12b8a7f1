/*
 * Sets up the app's process-wide SDKs once, when the Application object is created and before any
 * activity starts. Branch is put in debug mode and its auto instance is created. The Firebase
 * instance ID token is fetched and passed to WebEngage. WebEngage lifecycle and push callbacks are
 * registered, along with a CheckConnectivity receiver for connectivity changes.
 */
package com.obledex.rummy;

import android.app.Application;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.webengage.sdk.android.WebEngage;
import com.webengage.sdk.android.WebEngageActivityLifeCycleCallbacks;
import com.webengage.sdk.android.WebEngageConfig;

import io.branch.referral.Branch;

public class AppController extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Branch.enableDebugMode();
        Branch.getAutoInstance(this);

        // The token arrives later through a success listener, so WebEngage may get it after
        // onCreate has returned; no failure listener is added, so a failed fetch sets no ID.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        String token = instanceIdResult.getToken();
                        WebEngage.get().setRegistrationID(token);
                    }
                });

        WebEngageConfig webEngageConfig = new WebEngageConfig.Builder()
                .setWebEngageKey("YOUR_WEBENGAGE_LICENSE_CODE")
                .setDebugMode(true)
                .build();

        //To enable push notification activity lifecycle events from the first activity
        registerActivityLifecycleCallbacks(new WebEngageActivityLifeCycleCallbacks(this, webEngageConfig));
        WebEngage.registerPushNotificationCallback(new PushNotificationCallbacksImpl());
        // connectivity broadcasts reach only receivers registered at run time (API 24+)
        registerReceiver(new CheckConnectivity(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
