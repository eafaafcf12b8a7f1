/*
 * Stand-in for the Razorpay checkout SDK's WebChromeClient of the payment page (obfuscated name r0).
 */
package com.razorpay;

import android.webkit.WebChromeClient;

public class r0 extends WebChromeClient {
  public r0(q0 checkout) {}
}
