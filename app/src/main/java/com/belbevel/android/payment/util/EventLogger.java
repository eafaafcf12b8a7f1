/*
 * Builds one event record from a payment screen's outcome and hands it to the service manager to
 * send, with the merchant and transaction identifiers taken from the checkout.
 */
package com.belbevel.android.payment.util;

import android.app.Activity;

import com.belbevel.android.payment.model.Checkout;
import com.belbevel.android.payment.service.ServiceManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends a payment screen's event (what was asked, how long the answer took, PASS or FAIL) to the gateway's log.
 */
public class EventLogger {
    public static void callEventLogging(String responseType, String eventType, String label, long elapsedMs, String status,
                                        Checkout checkout, String paymentMode, String bankName, String bankCode,
                                        String message, ServiceManager serviceManager, Activity activity) {
        // A LinkedHashMap keeps keys in insertion order, so the record lists the identifiers first
        // and the message last.
        Map<String, Object> event = new LinkedHashMap<>();
        // The checkout must carry a merchant request payload with a merchant and a transaction, or
        // this getter chain throws a NullPointerException before anything is sent.
        event.put("merchantIdentifier", checkout.getMerchantRequestPayload().getMerchant().getIdentifier());
        event.put("transactionIdentifier", checkout.getMerchantRequestPayload().getTransaction().getIdentifier());
        event.put("responseType", responseType);
        event.put("eventType", eventType);
        event.put("label", label);
        event.put("elapsedMs", elapsedMs);
        event.put("status", status);
        event.put("paymentMode", paymentMode);
        event.put("bankName", bankName);
        event.put("bankCode", bankCode);
        event.put("message", message);
        serviceManager.callEventLogRequest(event, activity);
    }
}
