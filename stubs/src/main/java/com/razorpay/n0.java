/*
 * Stand-in for the Razorpay checkout SDK's payment data (obfuscated name n0): order id, payment id, signature.
 */
package com.razorpay;

public class n0 {
  private final String orderId;
  private final String paymentId;
  private final String signature;

  n0(String orderId, String paymentId, String signature) {
    this.orderId = orderId;
    this.paymentId = paymentId;
    this.signature = signature;
  }

  public String a() {
    return orderId;
  }

  public String b() {
    return paymentId;
  }

  public String c() {
    return signature;
  }
}
