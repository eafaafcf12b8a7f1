/*
 * Stand-in for Google Pay's in-app client (a billing SDK that cannot be had here). It is ready to pay when the
 * Google Pay app is installed and the request allows UPI; loadPaymentData opens that app for the caller's result.
 * It pays nothing itself: the payment's outcome is the gateway's, asked by the caller (unpaid in the stand-in).
 */
package com.google.android.apps.nbu.paisa.inapp.client.api;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import com.google.android.gms.tasks.Task;
import java.security.NoSuchAlgorithmException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentsClient {
  public static final String GOOGLE_PAY_PACKAGE = "com.google.android.apps.nbu.paisa.user";
  public static final String ACTION_PAY = "com.google.android.apps.nbu.paisa.inapp.PAY";

  public Task<Boolean> isReadyToPay(Context context, String isReadyToPayRequest) {
    try {
      context.getPackageManager().getPackageInfo(GOOGLE_PAY_PACKAGE, 0);
      JSONArray methods = new JSONObject(isReadyToPayRequest).getJSONArray("allowedPaymentMethods");
      for (int i = 0; i < methods.length(); i++) {
        if ("UPI".equals(methods.getJSONObject(i).optString("type"))) return new Task<>(true, null);
      }
      return new Task<>(false, null);
    } catch (PackageManager.NameNotFoundException e) {
      return new Task<>(false, null);
    } catch (JSONException e) {
      return new Task<>(null, e);
    }
  }

  /** Opens Google Pay with the request; its answer reaches the fragment's onActivityResult under requestCode. */
  public void loadPaymentData(Object fragment, String paymentDataRequest, int requestCode) throws NoSuchAlgorithmException {
    Intent intent = new Intent(ACTION_PAY).setPackage(GOOGLE_PAY_PACKAGE).putExtra("paymentDataRequest", paymentDataRequest);
    try {
      // an androidx Fragment (not on the stand-ins' class path)
      fragment.getClass().getMethod("startActivityForResult", Intent.class, int.class).invoke(fragment, intent, requestCode);
    } catch (ReflectiveOperationException e) {
      throw new IllegalArgumentException("not a Fragment: " + fragment, e);
    }
  }
}
