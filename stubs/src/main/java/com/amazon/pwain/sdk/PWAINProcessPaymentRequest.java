/*
 * Stand-in for the Amazon Pay (Pay With Amazon In-app) SDK: a payment request as the merchant's backend signed
 * and encrypted it: the encrypted order (payload, Base64), the AES key (Base64) and the IV (Base64).
 */
package com.amazon.pwain.sdk;

public class PWAINProcessPaymentRequest {
  private final String payload, key, iv;

  public PWAINProcessPaymentRequest(String payload, String key, String iv) {
    this.payload = payload;
    this.key = key;
    this.iv = iv;
  }

  public String getPayload() {
    return payload;
  }

  public String getKey() {
    return key;
  }

  public String getIv() {
    return iv;
  }
}
