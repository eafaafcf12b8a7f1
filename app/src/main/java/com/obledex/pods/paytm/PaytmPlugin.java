/*
 * Launches the installed app with package net.one97.paytm from Flutter and returns its outcome to
 * the method call that started it. "shouldInvokePayTmApp" answers at once, based on the installed
 * version. "invokePayTMApp" picks one of two launch intents by version, stores the pending Result
 * and the internal transaction id, and starts the app for a result. onActivityResult is registered
 * only through attachToActivity; it maps the returned result code and data to a status map and
 * completes the stored Result. compareVersions underlies both version checks.
 */
package com.obledex.pods.paytm;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.obledex.pods.PodPlugin;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PaytmPlugin implements PodPlugin, MethodChannel.MethodCallHandler, PluginRegistry.ActivityResultListener {

    private Activity activity;
    private String logTag = "PayTMPlugin";
    /**
     * The pending Result of the last invokePayTMApp call, completed in onActivityResult.
     */
    private MethodChannel.Result result;
    /**
     * Sent back to Dart in the success and awaited responses.
     */
    String internalTxnId = null;

    /**
     * Returns the installed app's versionName, or null when the package is missing or the lookup
     * fails for any other reason.
     */
    private String getPaytmVersion() {
        PackageManager pm = activity.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo("net.one97.paytm", PackageManager.GET_ACTIVITIES);
            return pi.versionName;
        } catch (Exception e) {
            Log.d(logTag, "Exception in parsing paytm version");
            return null;
        }
    }

    /**
     * Versions at or above 10.2.0 get flat extras sent to AJRRechargePaymentActivity. A null
     * version also takes this branch, because compareVersions returns 1 for it. Lower versions get
     * AJRJarvisSplash, with the order fields packed into a "bill" Bundle.
     */
    private void startPaytmPayment(HashMap<String, Object> arguments, MethodChannel.Result result) {
        String amount = (String) arguments.get("merchantAmount");
        String orderId = (String) arguments.get("internelTxnId");
        String tokenId = (String) arguments.get("txn_token");
        String mid = (String) arguments.get("mid");
        internalTxnId = (String) arguments.get("internelTxnId");
        Log.d(logTag, "PayTM: Transaction token present : " + (tokenId != null));
        Log.d(logTag, "PayTM: MID : " + mid);
        Log.d(logTag, "PayTM: Internal trnx token : " + orderId);
        Log.d(logTag, "PayTM: Amount : " + amount);
        Intent intent = new Intent();
        if (compareVersions(getPaytmVersion(), "10.2.0") >= 0) {
            intent.setComponent(new ComponentName("net.one97.paytm", "net.one97.paytm.AJRRechargePaymentActivity"));
            intent.putExtra("paymentmode", 2);
            intent.putExtra("enable_paytm_invoke", true);
            intent.putExtra("paytm_invoke", true);
            intent.putExtra("price", amount);
            intent.putExtra("nativeSdkEnabled", true);
            intent.putExtra("orderid", orderId);
            intent.putExtra("txnToken", tokenId);
            intent.putExtra("mid", mid);
        } else {
            Bundle mBundle = new Bundle();
            // The older intent carries the amount as a double, so merchantAmount must be numeric:
            // "149.00" becomes 149.0, while a non-numeric string throws NumberFormatException
            // before anything is launched.
            mBundle.putDouble("nativeSdkForMerchantAmount", Double.parseDouble(amount));
            mBundle.putString("orderid", orderId);
            mBundle.putString("txnToken", tokenId);
            mBundle.putString("mid", mid);
            internalTxnId = orderId;
            intent.setComponent(new ComponentName("net.one97.paytm", "net.one97.paytm.AJRJarvisSplash"));
            intent.putExtra("paymentmode", 2);
            intent.putExtra("bill", mBundle);
        }

        try {
            // Stored before launching so that onActivityResult can complete it. If no activity
            // matches the intent, the call is answered here with a failed status instead.
            this.result = result;
            activity.startActivityForResult(intent, 9003);
        } catch (ActivityNotFoundException e) {
            Log.d(logTag, "paytmIntegration: Activity not found.");
            Map<String, Object> map = new HashMap<>();
            map.put("status", "failed");
            map.put("error_message", "PayTM Payment failed");
            result.success(map);
        }
    }

    /**
     * Returns true when the app is installed and its version is below 8.6.0 or at least 10.2.0.
     * Returns false when the app is not installed or its version falls in between; for example,
     * 9.1.0 gives false and 10.2.1 gives true.
     */
    private boolean shouldInvokePaytm() {
        String currentPaytmVersion = getPaytmVersion();
        Log.d(logTag, "Current PayTm version : " + currentPaytmVersion);
        if (currentPaytmVersion == null) {
            return false;
        }
        return compareVersions(currentPaytmVersion, "8.6.0") < 0 || compareVersions(currentPaytmVersion, "10.2.0") >= 0;
    }

    /**
     * Returns -1, 0 or 1 by comparing dot-separated parts. It skips the leading parts that are
     * equal, then compares the first differing pair as integers; if one string runs out first, the
     * longer one is greater. Example: "10.1.5" vs "10.2.0" match at 10, then 1 < 2 gives -1;
     * "10.2" vs "10.2.0" gives -1 by length. A null or empty argument gives 1, and a differing
     * part that is not numeric throws NumberFormatException.
     */
    private int compareVersions(String v1, String v2) {
        if (!TextUtils.isEmpty(v1) && !TextUtils.isEmpty(v2)) {
            String[] vals1 = v1.split("\\.");
            String[] vals2 = v2.split("\\.");

            int i;
            for (i = 0; i < vals1.length && i < vals2.length && vals1[i].equalsIgnoreCase(vals2[i]); ++i) {
            }

            return i < vals1.length && i < vals2.length ? Integer.signum(Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i]))) : Integer.signum(vals1.length - vals2.length);
        } else {
            return 1;
        }
    }

    /**
     * Acts only on request code 9003, the code startPaytmPayment launches with, but returns true
     * for every code. With data, RESULT_OK gives success and any other code gives failed. Without
     * data, RESULT_CANCELED gives awaited and any other code gives failed.
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(logTag, "onActivityResult in PayTM PayTm Plugin: Result Code : " + resultCode);
        Log.d(logTag, "onActivityResult in PayTM PayTm Plugin: Request Code : " + requestCode);
        if (requestCode == 9003) {
            if (data != null) {
                Log.d(logTag, "onActivityResult in PayTM with data: " + data.getStringExtra("response"));
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    // Logs every returned extra, printing NULL for null values, before the outcome
                    // is decided.
                    Iterator keys = bundle.keySet().iterator();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        Log.e(logTag, key + " : " + (bundle.get(key) != null ? bundle.get(key) : "NULL"));
                    }
                }
                if (resultCode == Activity.RESULT_OK) {
                    if (this.result != null) {
                        Log.d(logTag, "Responding dart with payTMPaymentResult: " + this.internalTxnId);
                        Map<String, Object> map = new HashMap<>();
                        map.put("status", "success");
                        map.put("paytmInternalTxnId", internalTxnId);
                        this.result.success(map);
                    }
                } else {
                    Map<String, Object> map = new HashMap<>();
                    map.put("status", "failed");
                    map.put("error_message", "PayTM Payment failed");
                    this.result.success(map);
                }
            } else {
                Map<String, Object> map = new HashMap<>();
                // A cancel that returns no data is reported as awaited rather than failed,
                // together with the internal id and the message "Checking your payment".
                if (resultCode == Activity.RESULT_CANCELED) {
                    map.put("status", "awaited");
                    map.put("paytmInternalTxnId", internalTxnId);
                    map.put("error_message", "Checking your payment");
                    this.result.success(map);
                } else {
                    map.put("status", "failed");
                    map.put("error_message", "PayTM Payment failed");
                    this.result.success(map);
                }
            }

        }
        return true;
    }

    @Override
    public void dispose() {
    }

    @Override
    public void registerChannels(BinaryMessenger messenger, Context context) {
        // The channel is not kept in a field, so dispose has nothing to unregister.
        new MethodChannel(messenger, "com.obledex.pods/paytm/data").setMethodCallHandler(this);
    }

    @Override
    public void setActivity(Activity activity) {
        // Only stores the activity; unlike attachToActivity, it does not register for activity
        // results.
        this.activity = activity;
    }

    @Override
    public void reattachToActivity(ActivityPluginBinding binding) {
    }

    @Override
    public void attachToActivity(ActivityPluginBinding binding) {
        this.activity = binding.getActivity();
        // Without this registration, onActivityResult never receives the launched app's result.
        binding.addActivityResultListener(this);
    }

    @Override
    public void releaseActivity(Activity activity) {

    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        final HashMap<String, Object> arguments = (HashMap<String, Object>) call.arguments();

        switch (call.method) {
            case "invokePayTMApp":
                startPaytmPayment(arguments, result);
                break;
            case "shouldInvokePayTmApp":
                result.success(shouldInvokePaytm());
                break;
            default:
                result.error("PAYTM_001", "Implementation not found!", null);
        }
    }
}
