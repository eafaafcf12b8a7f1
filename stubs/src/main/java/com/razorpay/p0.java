/*
 * Stand-in for the Razorpay checkout SDK's payment result listener (obfuscated name p0): a paid, b failed.
 */
package com.razorpay;

public interface p0 {
  void a(String paymentId, n0 data);

  void b(int code, String response, n0 data);
}
