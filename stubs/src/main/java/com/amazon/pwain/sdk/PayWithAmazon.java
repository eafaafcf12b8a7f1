/*
 * Stand-in for the Amazon Pay (Pay With Amazon In-app) SDK, a billing service not had here. It takes the payment
 * request that the merchant's backend signed and encrypted, decrypts the order in it (AES/CBC with the request's
 * key and IV) and answers on the main thread as Amazon would after the payer's visit. Every payment is declined
 * (unpaid); only a test may make the next one paid, or cancelled by the payer (answerNext). A paid answer carries
 * an Amazon order id and the order's signature, for the merchant's backend to verify.
 */
package com.amazon.pwain.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONObject;

public final class PayWithAmazon {
  public enum Answer { DECLINED, CANCELLED, PAID }

  private static Answer next = Answer.DECLINED;
  private static int orders;

  private PayWithAmazon() {}

  /** Test only: how the payer answers the next payment; after it, payments are declined again. */
  public static void answerNext(Answer answer) {
    next = answer;
  }

  public static void processPayment(PWAINProcessPaymentRequest request, Activity activity, PWAINCallback callback, Intent intent) {
    Answer answer = next;
    next = Answer.DECLINED;
    Handler main = new Handler(Looper.getMainLooper());
    JSONObject order;
    try {
      Base64.Decoder base64 = Base64.getDecoder();
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(base64.decode(request.getKey()), "AES"),
          new IvParameterSpec(base64.decode(request.getIv())));
      order = new JSONObject(new String(cipher.doFinal(base64.decode(request.getPayload())), StandardCharsets.UTF_8));
    } catch (Exception e) {
      main.post(() -> callback.onMerchantBackendError("Invalid payment request: " + e.getMessage()));
      return;
    }
    if (answer == Answer.CANCELLED) {
      main.post(callback::onCancel);
      return;
    }
    boolean paid = answer == Answer.PAID;
    PWAINProcessPaymentResponse response = new PWAINProcessPaymentResponse(order.optString("orderTotalAmount"),
        paid ? order.optString("signature") : "", paid ? "S04-" + (++orders) : "", paid ? "Txn Success" : "Payment declined",
        paid ? "001" : "05", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date()),
        order.optString("sellerOrderId"), paid ? "SUCCESS" : "FAILURE");
    main.post(paid ? () -> callback.onPaymentSuccess(response)
        : () -> callback.onPaymentFailure(response, new PWAINException("05", "Payment declined")));
  }
}
