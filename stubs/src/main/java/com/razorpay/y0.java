/*
 * Stand-in for the Razorpay checkout SDK's callback of the UPI apps found on the device (obfuscated name y0).
 */
package com.razorpay;

import java.util.List;

public interface y0 {
  void a(List<i_2> upiApps);
}
