package in.dortarix.godel.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import in.dortarix.godel.R;
import in.dortarix.godel.analytics.GodelTracker;
import in.dortarix.godel.browser.DortarixWebViewClient;
import in.dortarix.godel.util.DortarixLogger;
import in.dortarix.godel.util.SessionInfo;
import in.dortarix.juspaysafe.BrowserCallback;
import in.dortarix.juspaysafe.BrowserParams;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The payment browser: POSTs the payment to its page and reports the outcome to the merchant's callback once,
 * when an end URL loads or when the user goes back (abort).
 */
public class DortarixBrowserFragment extends GodelFragment {
    private static final String LOG_TAG = "DortarixBrowserFragment";

    private BrowserParams browserParams;
    private String[] endUrls;
    private BrowserCallback browserCallback;
    private DortarixWebView webView;
    private boolean outcomeReported;

    /** Readies the payment session before the browser opens: the device id that each tracked event carries. */
    public static void openDortarixConnection(Context context) {
        GodelTracker.getInstance().getTrackingParams().put("device_id", SessionInfo.getInstance().getDeviceId(context));
    }

    public void setBrowserParams(BrowserParams params, String[] endUrls, BrowserCallback callback) {
        this.browserParams = params;
        this.endUrls = endUrls;
        this.browserCallback = callback;
    }

    public String[] getEndUrls() {
        return endUrls;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dortarix_browser, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Map<String, String> trackingParams = GodelTracker.getInstance().getTrackingParams();
        trackingParams.put("merchant_id", browserParams.getMerchantId());
        trackingParams.put("client_id", browserParams.getClientId());
        trackingParams.put("order_id", browserParams.getOrderId());
        trackingParams.put("transaction_id", browserParams.getTransactionId());
        trackingParams.putAll(browserParams.getCustomParameters());
        webView = view.findViewById(R.id.dortarix_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new DortarixWebViewClient(this));
        DortarixLogger.logDebug(LOG_TAG, "opening " + browserParams.getUrl());
        webView.postUrl(browserParams.getUrl(), browserParams.getPostData().getBytes(StandardCharsets.UTF_8));
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (!outcomeReported) {
                    outcomeReported = true;
                    DortarixLogger.logDebug(LOG_TAG, "payment aborted");
                    browserCallback.onTransactionAborted(info(webView.getUrl()));
                }
            }
        });
    }

    /** Called by the web view client when a page of the end URLs starts loading. */
    public void onEndUrlReached(WebView view, String url) {
        if (!outcomeReported) {
            outcomeReported = true;
            DortarixLogger.logDebug(LOG_TAG, "end URL reached: " + url);
            browserCallback.endUrlReached(view, info(url));
        }
    }

    private static JSONObject info(String url) {
        JSONObject info = new JSONObject();
        try {
            info.put("url", url);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return info;
    }
}
