/*
 * Stand-in for the Razorpay checkout SDK's VPA validation callback (obfuscated name a1): b the answer, a failure.
 */
package com.razorpay;

public interface a1 {
  void b(boolean valid);

  void a();
}
