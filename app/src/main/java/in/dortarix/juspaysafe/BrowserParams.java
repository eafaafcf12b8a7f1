/*
 * Mutable bean filled by the merchant through setters; DortarixSafeBrowser applies its action-bar
 * drawable and hands the whole object to DortarixBrowserFragment.
 */
package in.dortarix.juspaysafe;

import android.graphics.drawable.Drawable;

import java.util.Map;

/**
 * What the merchant hands the payment browser: the page to open with its POST data, the payment's ids and
 * the look of the browser's action bar.
 */
public class BrowserParams {
    /**
     * Every field starts null, and no setter checks its input, so a missing value only shows up
     * where it is read.
     */
    private String merchantId;
    private String clientId;
    private String orderId;
    private String transactionId;
    private String remarks;
    private String url;
    private String postData;
    /**
     * Despite its name this holds a Drawable, which is passed straight to the action bar's
     * setBackgroundDrawable; null keeps the bar's default background.
     */
    private Drawable actionBarBackgroundColor;
    /**
     * The caller's map is stored as given, not copied, so later changes to it show here.
     */
    private Map<String, String> customParameters;

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPostData() {
        return postData;
    }

    public void setPostData(String postData) {
        this.postData = postData;
    }

    public Drawable getActionBarBackgroundColor() {
        return actionBarBackgroundColor;
    }

    public void setActionBarBackgroundColor(Drawable actionBarBackgroundColor) {
        this.actionBarBackgroundColor = actionBarBackgroundColor;
    }

    public Map<String, String> getCustomParameters() {
        return customParameters;
    }

    public void setCustomParameters(Map<String, String> customParameters) {
        this.customParameters = customParameters;
    }
}
