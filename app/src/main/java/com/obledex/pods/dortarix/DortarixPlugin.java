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

import f.b.c.a.b_2;
import f.b.c.a.c_2;
import f.b.c.a.i_2;
import f.b.c.a.j_2;

import in.dortarix.godel.analytics.GodelTracker;
import in.dortarix.godel.ui.DortarixBrowserFragment;
import in.dortarix.juspaysafe.BrowserCallback;
import in.dortarix.juspaysafe.BrowserParams;
import in.dortarix.juspaysafe.DortarixSafeBrowser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DortarixPlugin implements PodPlugin, j_2.c_2, c_2.d_2 {

    private Activity activity;
    private String logTag = "DORTARIX";

    c_2 methodChannel;
    DortarixOrderData orderData;
    private c_2.b_2 eventSink = null;
    private Handler handler;

    private void startPayment(HashMap<String, Object> arguments, j_2.d_2 result) {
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
        result.a((resultMap));
    }

    public BrowserCallback browserCallback = new BrowserCallback() {
        @Override
        public void endUrlReached(WebView webView, JSONObject info) {
            Log.d(logTag, "Reached end URL");
            try {
                Map<String, Object> resultMap = new HashMap<>();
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
            Map<String, Object> resultMap = new HashMap<>();
            resultMap.put("status", "failed_c");
            resultMap.put("data", "Transaction cancelled by User!");
            sendResult(resultMap);
            DortarixSafeBrowser.exit();
        }
    };

    private void sendResult(final Map<String, Object> response) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(logTag, "sending a response back: ");
                eventSink.a(response);
            }
        });
    }

    @Override
    public void dispose() {
        methodChannel.d(null);
    }

    @Override
    public void f(Object args, c_2.b_2 events) {
        eventSink = events;
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void h(Object o) {

    }

    @Override
    public void registerChannels(b_2 aBinding, Context context) {
        new j_2(aBinding, "com.obledex.pods/dortarix/data").e(this);
        methodChannel = new c_2(aBinding, "com.obledex.pods/dortarix/event");
        methodChannel.d(this);
    }


    @Override
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void attachToActivity(io.flutter.embedding.engine.i.c.c_2 binding) {
        this.activity = binding.c0();
    }

    @Override
    public void reattachToActivity(io.flutter.embedding.engine.i.c.c_2 binding) {
    }

    @Override
    public void releaseActivity(Activity activity) {

    }

    @Override
    public void v(i_2 call, j_2.d_2 result) {
        final HashMap<String, Object> arguments = (HashMap<String, Object>) call.b();
        switch (call.a) {
            case "initiatePayment":
                startPayment(arguments, result);
                break;
            default:
                result.b("DORTARIX_001", "Implementation not found!", null);
        }
    }
}
