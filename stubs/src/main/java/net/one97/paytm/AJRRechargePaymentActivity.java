/*
 * Stand-in for the Paytm wallet app's payment screen (another program, a billing service, not had here): it
 * answers the payment it is started for at once, as not paid (RESULT_CANCELED); only a test may set PAID.
 */
package net.one97.paytm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class AJRRechargePaymentActivity extends Activity {
  /** Tests only: the wallet answers the next payments as paid. */
  public static boolean PAID = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    String status = PAID ? "TXN_SUCCESS" : "TXN_FAILURE";
    Intent reply = new Intent().putExtra("response",
        "{\"STATUS\":\"" + status + "\",\"ORDERID\":\"" + orderId() + "\"}");
    setResult(PAID ? RESULT_OK : RESULT_CANCELED, reply);
    finish();
  }

  /** The order that the screen is started for. */
  protected String orderId() {
    return getIntent().getStringExtra("orderid");
  }
}
