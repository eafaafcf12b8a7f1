/*
 * Unpacks the initiatePayment argument map into the fields DortarixPlugin copies onto
 * BrowserParams. A missing key leaves its field null, and a non-string value throws
 * ClassCastException. endUrl is appended to rootUrl to form the browser's end URL.
 */
package com.obledex.pods.dortarix;

import java.util.HashMap;

public class DortarixOrderData {
    String transactionId;
    String merchantId;
    String message;
    String clientId;
    String remarks;
    String actionUrl;
    String rootUrl;
    String endUrl;

    public DortarixOrderData(HashMap<String, Object> arguments) {
        this.transactionId = (String) arguments.get("transactionId");
        this.merchantId = (String) arguments.get("dortaRixMerchantId");
        this.message = (String) arguments.get("message");
        this.clientId = (String) arguments.get("dortaRixClientId");
        this.remarks = (String) arguments.get("dortaRixRemarks");
        this.actionUrl = (String) arguments.get("actionUrl");
        this.rootUrl = (String) arguments.get("rootUrl");
        this.endUrl = (String) arguments.get("jusPayendUrl");
    }
}
