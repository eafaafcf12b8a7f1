package in.dortarix.juspaysafe;

import android.webkit.WebView;

import org.json.JSONObject;

/**
 * The payment browser's outcome: an end URL loaded (info holds its "url"), or the user left the payment.
 */
public abstract class BrowserCallback {
    public abstract void endUrlReached(WebView webView, JSONObject info);

    public abstract void onTransactionAborted(JSONObject info);
}
