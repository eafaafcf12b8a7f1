/*
 * Exposes methods to JavaScript running in a WebView. Each @JavascriptInterface method can be
 * called from page scripts, and all except showToast forward to the MainActivity given at
 * construction. The WebView calls these methods on its own background thread, not the UI thread,
 * so the MainActivity methods are also called off the main thread.
 */
package com.obledex.rummy;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

public class WebViewJavaScriptInterface{
    Context mContext;
    MainActivity mActivity;

    /**
     * Instantiate the interface and set the context
     */
    WebViewJavaScriptInterface(Context context, MainActivity activity) {
        mContext = context;
        mActivity = activity;
    }

    /**
     * Show a toast from the web page
     */
    @JavascriptInterface
    public void showToast(String toast) {
        // Uses the stored context rather than the activity, and the toast text comes straight from
        // the page.
        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
    }

    /**
     * Close newly opened webview
     */
    @JavascriptInterface
    public void closeNewMWebView() {
        mActivity.closeNewWebView();
    }

    /**
     * Show a toast through the activity
     */
    @JavascriptInterface
    public void makeToast(String string) {
        // The page's string is not passed on; MainActivity.makeToast receives the activity itself.
        mActivity.makeToast(mActivity);
    }

    /**
     * Request in App Authorize FB
     */
    @JavascriptInterface
    public void makeFBRequest() {
        mActivity.tryLoginFB();
    }

    /**
     * Request in App Authorize Google
     */
    @JavascriptInterface
    public void makeGoogleRequest() {
        mActivity.tryLoginGoogle();
    }

    /**
     * Request in App for webView
     */
    @JavascriptInterface
    public void openWebView() {
        mActivity.openWebView();
    }

    @JavascriptInterface
    public void showInterstitialBanner() {
        mActivity.makeInterstitialBanner();
    }

    @JavascriptInterface
    public void showBannerAdMob(boolean show) {
        mActivity.makeBannerAdMob(show);
    }

    /**
     * Branch Custom Event
     */
    @JavascriptInterface
    public void trackPSAppBranchCustomEvents(String eventname, String type, String value) {
        // The event name, type and value go to MainActivity as given, with no checks here.
        mActivity.trackBranchCustomEvents(eventname, type, value);
    }

    @JavascriptInterface
    public void setWebengageScreen(String screen) {
        mActivity.setWebengageScreen(screen);
    }

    /**
     * Vibrate in App for webView
     */
    @JavascriptInterface
    public void setVibration(int milliseconds) {
        mActivity.setVibration(milliseconds);
    }

    /**
     * reqOTP in App for webView
     */
    @JavascriptInterface
    public void requestHint(String pageLoaded, String requestedPageOTPStatus) {
        // Both page-state strings are passed unchanged to MainActivity.requestHint.
        mActivity.requestHint(pageLoaded, requestedPageOTPStatus);
    }

    @JavascriptInterface
    public void requestOTPOnly() {
        mActivity.fetchAutoOTPOnly();
    }

    @JavascriptInterface
    public void shareApp(String refLink, String subject, String refMessage) {
        // The referral link, subject and message are passed unchanged to MainActivity.shareApp.
        mActivity.shareApp(refLink, subject, refMessage);
    }

    @JavascriptInterface
    public void checkPermissionForGPSNew(String title, String value) {
        mActivity.checkPermissionForGPSNew(title, value);
    }

    @JavascriptInterface
    public void webSocketConnected() {
        // Lets the page report that its WebSocket has connected.
        mActivity.webSocketConnected();
    }
}
