package com.belbevel.android.payment.util;

import com.amazon.pwain.sdk.PWAINProcessPaymentRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the gateway's signed and encrypted Amazon Pay order ("payload=..&key=..&iv=..", values URL-encoded) into
 * the SDK's payment request.
 */
public class ResponseProcessor {

    /** The payment request, or null when a part is missing or the text cannot be read. */
    public PWAINProcessPaymentRequest processSignAndEncryptResponse(String response) {
        Map<String, String> parts = new HashMap<>();
        try {
            for (String pair : response.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    parts.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return null;
        }
        String payload = parts.get("payload"), key = parts.get("key"), iv = parts.get("iv");
        return payload == null || key == null || iv == null ? null : new PWAINProcessPaymentRequest(payload, key, iv);
    }
}
