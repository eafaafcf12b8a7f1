/* Stand-in for Google Pay's in-app client (com.google.android.apps.nbu.paisa.inapp.client.api): see PaymentsClient. */
package com.google.android.apps.nbu.paisa.inapp.client.api;

public class Wallet {
  public static PaymentsClient getPaymentsClient() {
    return new PaymentsClient();
  }
}
