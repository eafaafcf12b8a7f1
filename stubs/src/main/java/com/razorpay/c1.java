/*
 * Stand-in for the Razorpay checkout SDK's payload validation listener (obfuscated name c1): a invalid, b valid.
 */
package com.razorpay;

import java.util.Map;

public interface c1 {
  void a(Map<String, String> error);

  void b();
}
