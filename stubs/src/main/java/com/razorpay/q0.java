/*
 * Stand-in for the Razorpay checkout SDK's custom-UI client (a billing service, not had here; the SDK calls it
 * under the obfuscated name q0). It checks card numbers, VPAs and payment payloads from their text, and answers
 * every payment unpaid: no payment gateway is reached. Only a test may make the next payment paid (payNextAs).
 */
package com.razorpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;
import org.json.JSONObject;

public class q0 {
  static final Pattern VPA = Pattern.compile("[a-zA-Z0-9.\\-_]{2,256}@[a-zA-Z]{2,64}");
  static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
  static final Pattern CONTACT = Pattern.compile("\\+?[0-9]{8,15}");
  // Card networks by leading digits, with their lengths: Visa, Mastercard, Amex, Diners, RuPay, Maestro.
  private static final Pattern[] NETWORKS = {
      Pattern.compile("4([0-9]{12}|[0-9]{15}|[0-9]{18})"),
      Pattern.compile("(?=[0-9]{16}$)(5[1-5]|222[1-9]|22[3-9]|2[3-6]|27[01]|2720)[0-9]*"),
      Pattern.compile("3[47][0-9]{13}"),
      Pattern.compile("3(0[0-5]|[68][0-9])[0-9]{11}"),
      Pattern.compile("(60|65|81|82|508)[0-9]{14}"),
      Pattern.compile("(5[06-9]|6[0-9])[0-9]{10,17}")};

  private static String[] nextPaid;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private WebView webView;
  private Runnable answer;

  public q0(Activity activity, String apiKey) {}

  /** Test only: the next payment submitted is paid with this payment id and signature. */
  public static void payNextAs(String paymentId, String signature) {
    nextPaid = new String[] {paymentId, signature};
  }

  public void N(WebView webView) {
    this.webView = webView;
  }

  public void O(s0 client) {
    webView.setWebViewClient(client);
  }

  public void M(r0 client) {
    webView.setWebChromeClient(client);
  }

  /** Whether the card number passes the Luhn check and fits a card network's prefix and length. */
  public boolean t(String cardNumber) {
    String digits = cardNumber == null ? "" : cardNumber.replaceAll("[ -]", "");
    if (!digits.matches("[0-9]{12,19}")) {
      return false;
    }
    int sum = 0;
    for (int i = 0; i < digits.length(); i++) {
      int d = digits.charAt(digits.length() - 1 - i) - '0';
      sum += i % 2 == 0 ? d : (d * 2 > 9 ? d * 2 - 9 : d * 2);
    }
    if (sum % 10 != 0) {
      return false;
    }
    for (Pattern network : NETWORKS) {
      if (network.matcher(digits).matches()) {
        return true;
      }
    }
    return false;
  }

  /** Checks the VPA's form (name@handle); no bank is asked whether it exists. */
  public void u(String vpa, a1 callback) {
    callback.b(vpa != null && VPA.matcher(vpa).matches());
  }

  /** Checks the payload's fields; the first bad one is reported as {field, description}. */
  public void T(JSONObject payload, c1 listener) {
    String field = null;
    String method = payload.optString("method");
    if (!payload.optString("amount").matches("[1-9][0-9]*")) {
      field = "amount";
    } else if (payload.optString("currency").isEmpty()) {
      field = "currency";
    } else if (!EMAIL.matcher(payload.optString("email")).matches()) {
      field = "email";
    } else if (!CONTACT.matcher(payload.optString("contact")).matches()) {
      field = "contact";
    } else if (method.isEmpty()) {
      field = "method";
    } else if (method.equals("upi") && payload.has("_[flow]")) {
      field = payload.optString("upi_app_package_name").isEmpty() ? "upi_app_package_name" : null;
    } else if (method.equals("upi") && !VPA.matcher(payload.optString("vpa")).matches()) {
      field = "vpa";
    } else if (method.equals("card") && !t(payload.optString("card[number]"))) {
      field = "card[number]";
    }
    if (field == null) {
      listener.b();
      return;
    }
    Map<String, String> error = new HashMap<>();
    error.put("field", field);
    error.put("description", "Invalid " + field);
    listener.a(error);
  }

  /** Answers on the main thread: unpaid, unless a test made this payment paid. */
  public void V(JSONObject payload, p0 listener) {
    String[] paid = nextPaid;
    nextPaid = null;
    String orderId = payload.optString("order_id", null);
    answer = () -> {
      answer = null;
      if (paid != null) {
        listener.a(paid[0], new n0(orderId, paid[0], paid[1]));
      } else {
        listener.b(2, "{\"error\":{\"code\":\"GATEWAY_ERROR\",\"description\":\"Payment not completed\"}}",
            new n0(orderId, null, null));
      }
    };
    handler.post(answer);
  }

  /** Results of UPI apps started by the SDK; this stand-in starts none. */
  public void x(int requestCode, int resultCode, Intent data) {}

  public void U(int requestCode, String[] permissions, int[] grantResults) {}

  /** Back press: the payment under way is dropped unanswered. */
  public void y() {
    if (answer != null) {
      handler.removeCallbacks(answer);
      answer = null;
    }
  }
}
