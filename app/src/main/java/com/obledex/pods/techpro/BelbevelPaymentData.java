/*
 * Unpacks the makePayment argument map into fields that TechProPlugin copies onto a Checkout. Each
 * value is cast directly, so a value of the wrong type throws ClassCastException, and a missing
 * key leaves its field null. paymentOptionsData stays a nested map, which UpiPaymentData then
 * reads.
 */
package com.obledex.pods.techpro;

import java.util.HashMap;

public class BelbevelPaymentData {
    String email;
    String phone;
    String amount;
    String date;
    String orderId;
    String method;
    String userId;
    String merchantIdentifier;
    String publicKey;
    HashMap<String, Object> paymentOptionsData;
    String belbevelSecurityToken;

    public BelbevelPaymentData(HashMap<String, Object> arguments) {
        this.email = (String) arguments.get("email");
        this.phone = (String) arguments.get("phone");
        this.amount = (String) arguments.get("amount");
        this.date = (String) arguments.get("date");
        this.orderId = (String) arguments.get("orderId");
        this.method = (String) arguments.get("method");
        this.userId = (String) arguments.get("userId");
        this.merchantIdentifier = (String) arguments.get("merchantIdentifier");
        this.publicKey = (String) arguments.get("publicKey");
        this.paymentOptionsData = (HashMap<String, Object>) arguments.get("paymentOptionsData");
        this.belbevelSecurityToken = (String) arguments.get("belbevelSecurityToken");
    }
}
