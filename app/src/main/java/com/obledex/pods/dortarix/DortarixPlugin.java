/*
 * Connects Flutter to the DortarixSafeBrowser payment flow over two channels: a method channel
 * that starts a payment and an event channel that later carries its outcome. registerChannels must
 * run first. onMethodCall routes "initiatePayment" to startPayment, which replies at once and
 * hands browserCallback to the browser. When the browser reaches the end URL or the user aborts,
 * the callback builds a status map, and sendResult posts it to the event sink on the main thread.
 * These calls share the sink and handler set in onListen, the activity set through the attach
 * methods, and orderData.
 */
package com.obledex.pods.dortarix;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import com.obledex.pods.PodPlugin;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import in.dortarix.godel.analytics.GodelTracker;
import in.dortarix.godel.ui.DortarixBrowserFragment;
import in.dortarix.juspaysafe.BrowserCallback;
import in.dortarix.juspaysafe.BrowserParams;
import in.dortarix.juspaysafe.DortarixSafeBrowser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DortarixPlugin implements PodPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

    private Activity activity;
    private String logTag = "DORTARIX";

    EventChannel eventChannel;
    MethodChannel dataChannel;
    /**
     * Holds the order from the latest startPayment; both callbacks read its transactionId when
     * reporting to GodelTracker.
     */
    DortarixOrderData orderData;
    /**
     * Set in onListen. While it is null, sendResult returns without sending, so Dart has to listen
     * on the event channel before an outcome arrives.
     */
    private EventChannel.EventSink eventSink = null;
    private Handler handler;

    /**
     * Answers the method call right away with "Payment initiated"; the real outcome of the payment
     * comes only through the event channel. transactionId is used as both the order id and the
     * transaction id. rootUrl must be non-null because equalsIgnoreCase is called on it.
     */
    private void startPayment(HashMap<String, Object> arguments, MethodChannel.Result result) {
        Log.d(logTag, "Initiating payment: ");
        DortarixBrowserFragment.openDortarixConnection(activity.getApplicationContext());
        orderData = new DortarixOrderData(arguments);
        BrowserParams params = new BrowserParams();
        params.setMerchantId(orderData.merchantId);
        params.setPostData(orderData.message);
        params.setClientId(orderData.clientId);
        params.setOrderId(orderData.transactionId);
        params.setTransactionId(orderData.transactionId);
        params.setRemarks(orderData.remarks);
        params.setUrl(orderData.actionUrl);
        ColorDrawable backGround = new ColorDrawable(Color.parseColor("#000000"));
        params.setActionBarBackgroundColor(backGround);
        Map<String, String> customParameters = new HashMap<>();
        // PRODUCTION is chosen only when rootUrl equals this one literal URL, ignoring case; any
        // other root, such as a staging host, gives STAGE.
        if (orderData.rootUrl.equalsIgnoreCase("https://m.app.example")) {
            customParameters.put("udf_environment", "PRODUCTION");
        } else {
            customParameters.put("udf_environment", "STAGE");
        }
        params.setCustomParameters(customParameters);
        DortarixSafeBrowser.setEndUrls(new String[]{orderData.rootUrl+orderData.endUrl});
        DortarixSafeBrowser.start(activity, params, browserCallback);
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("status", "success");
        resultMap.put("data", "Payment initiated");
        result.success(resultMap);
    }

    public BrowserCallback browserCallback = new BrowserCallback() {
        @Override
        public void endUrlReached(WebView webView, JSONObject info) {
            Log.d(logTag, "Reached end URL");
            try {
                Map<String, Object> resultMap = new HashMap<>();
                // This is a substring match, so a URL containing "status=s" anywhere (for example
                // "...?status=success") counts as success, and every other URL counts as failure.
                // If the "url" key is missing, getString throws JSONException, which is only
                // logged: no result is sent and the browser is not exited.
                if (info.getString("url").contains("status=s")) {
                    resultMap.put("status", "success");
                    resultMap.put("data", "Transaction successful!");
                    GodelTracker.getInstance().trackPaymentStatus(orderData.transactionId, GodelTracker.SUCCESS);
                } else {
                    resultMap.put("status", "failed");
                    resultMap.put("data", "Transaction failure!");
                    GodelTracker.getInstance().trackPaymentStatus(orderData.transactionId, GodelTracker.FAILURE);
                }
                sendResult(resultMap);
                DortarixSafeBrowser.exit();
            } catch (JSONException e) {
                Log.d(logTag, "Error pe hun on endURL");
                e.printStackTrace();
            }
        }

        @Override
        public void onTransactionAborted(JSONObject info) {
            GodelTracker.getInstance().trackPaymentStatus(orderData.transactionId, GodelTracker.CANCELLED);
            try {
                if (info.has("url")) {
                    String url = info.getString("url");
                }
            } catch (JSONException e) {
                Log.d(logTag, "onTransactionAborted: ", e);
            }
            // An abort always reports "failed_c" with the cancellation message, whatever the info
            // object holds.
            Map<String, Object> resultMap = new HashMap<>();
            resultMap.put("status", "failed_c");
            resultMap.put("data", "Transaction cancelled by User!");
            sendResult(resultMap);
            DortarixSafeBrowser.exit();
        }
    };

    /**
     * EventSink methods must run on the platform main thread, so the response is posted through
     * the main-looper handler rather than sent directly from the browser callback's thread.
     */
    private void sendResult(final Map<String, Object> response) {
        if (eventSink == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(logTag, "sending a response back: ");
                eventSink.success(response);
            }
        });
    }

    @Override
    public void dispose() {
        // Requires registerChannels to have run first, because both channel fields are null until
        // then.
        eventChannel.setStreamHandler(null);
        dataChannel.setMethodCallHandler(null);
    }

    @Override
    public void onListen(Object args, EventChannel.EventSink events) {
        eventSink = events;
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onCancel(Object o) {

    }

    @Override
    public void registerChannels(BinaryMessenger messenger, Context context) {
        dataChannel = new MethodChannel(messenger, "com.obledex.pods/dortarix/data");
        dataChannel.setMethodCallHandler(this);
        eventChannel = new EventChannel(messenger, "com.obledex.pods/dortarix/event");
        eventChannel.setStreamHandler(this);
    }


    @Override
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void attachToActivity(ActivityPluginBinding binding) {
        this.activity = binding.getActivity();
    }

    @Override
    public void reattachToActivity(ActivityPluginBinding binding) {
        this.activity = binding.getActivity();
    }

    @Override
    public void releaseActivity(Activity activity) {

    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // startPayment reads its keys from this map, so "initiatePayment" must be called with a
        // map argument.
        final HashMap<String, Object> arguments = (HashMap<String, Object>) call.arguments();
        switch (call.method) {
            case "initiatePayment":
                startPayment(arguments, result);
                break;
            default:
                result.error("DORTARIX_001", "Implementation not found!", null);
        }
    }
}
