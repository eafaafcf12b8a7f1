/*
 * Stand-in for the Razorpay checkout SDK's WebViewClient of the payment page (obfuscated name s0).
 */
package com.razorpay;

import android.webkit.WebViewClient;

public class s0 extends WebViewClient {
  public s0(q0 checkout) {}
}
