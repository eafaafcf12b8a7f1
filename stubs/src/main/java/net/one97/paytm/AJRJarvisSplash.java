/*
 * Stand-in for the older Paytm wallet app's payment screen (another program, a billing service, not had here): it
 * answers as AJRRechargePaymentActivity does, for the order in the "bill" bundle that it is started with.
 */
package net.one97.paytm;

public class AJRJarvisSplash extends AJRRechargePaymentActivity {
  @Override
  protected String orderId() {
    return getIntent().getBundleExtra("bill").getString("orderid");
  }
}
