package com.obledex.pods.razorpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import com.razorpay.q0;
import io.flutter.plugin.common.MethodChannel;
import io.solrelio.obledex.MainActivity;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The Dart side's calls on com.obledex.pods/razorpay/data, through the pods' host on the app's MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class RazorpayPluginTest {
  /**
   * Result code and "paymentResultData" extra set by the RazorpayActivity of the last pay(), kept
   * so tests can check what the screen itself reported.
   */
  private MainActivity main;
  private int screenCode;
  private Object screenData;

  @Before
  public void startApp() {
    main = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /** The replies to one call (a later reply is added when it comes). */
  private List<Object> call(String method, Object... keysAndValues) {
    // Every call carries apiKey "rzp_test_key". The varargs are read as key, value pairs, so an
    // odd count throws ArrayIndexOutOfBoundsException.
    HashMap<String, Object> args = new HashMap<>();
    args.put("apiKey", "rzp_test_key");
    for (int i = 0; i < keysAndValues.length; i += 2) {
      args.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    List<Object> replies = new ArrayList<>();
    // The list may still be empty when returned. A later answer, such as a payment's, is appended
    // to this same list by the Result below.
    main.getFlutterEngine().getDartExecutor().invokeMethod("com.obledex.pods/razorpay/data", method, args,
        new MethodChannel.Result() {
          public void success(Object result) { replies.add(result); }
          // Errors are flattened to "error " plus their code, so tests can compare them with plain
          // strings such as "error RAZORPAY_001".
          public void error(String code, String message, Object details) { replies.add("error " + code); }
          public void notImplemented() { replies.add("not implemented"); }
        });
    return replies;
  }

  /** makePayment: runs the started RazorpayActivity, back pressed at once if asked, and hands its result back. */
  private Object pay(boolean pressBack, Object... changed) {
    // Default arguments for a UPI collect payment of amount "5000" to the VPA player@okbank.
    List<Object> args = new ArrayList<>(Arrays.asList("paymentMethod", "upi", "orderId", "order_1", "amount",
        "5000", "email", "a@b.in", "phone", "9876543210", "upi", "collect", "upiId", "player@okbank"));
    // The changed pairs come after the defaults, and call puts them into a HashMap in order, so a
    // repeated key overrides. For example, passing "upiId", "player" replaces player@okbank.
    args.addAll(Arrays.asList(changed));
    List<Object> replies = call("makePayment", args.toArray());
    ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
    assertEquals(RazorpayActivity.class.getName(), started.intent.getComponent().getClassName());
    ActivityController<RazorpayActivity> screen = Robolectric.buildActivity(RazorpayActivity.class, started.intent);
    screen.create();
    if (pressBack) {
      // Back is pressed right after create, before the main looper has been idled.
      screen.get().onBackPressed();
    }
    // Runs the work the screen posted to the main looper, so it can reach finishing before the
    // checks below.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(screen.get().isFinishing());
    ShadowActivity result = shadowOf(screen.get());
    screenCode = result.getResultCode();
    screenData = result.getResultIntent().getSerializableExtra("paymentResultData");
    // Nothing has been answered while the screen is open; the reply comes once its result reaches
    // MainActivity, and exactly once.
    assertTrue(replies.isEmpty());
    shadowOf(main).receiveResult(started.intent, screenCode, result.getResultIntent());
    assertEquals(1, replies.size());
    return replies.get(0);
  }

  private static Map<String, Object> map(Object... keysAndValues) {
    Map<String, Object> map = new HashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      map.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return map;
  }

  @Test
  public void unpaidPaymentAnswersFailed() {
    assertEquals(map("status", "failed", "data", "Payment failed"), pay(false));
    // The screen finishes with RESULT_CANCELED (0) when no payment completes, and the plugin maps
    // that to failed.
    assertEquals(0, screenCode);
    assertTrue(String.valueOf(screenData).contains("Payment not completed"));
  }

  @Test
  public void paidPaymentAnswersItsData() {
    q0.payNextAs("pay_1", "sig_1");
    assertEquals(map("status", "success", "data",
        map("paymentId", "pay_1", "signature", "sig_1", "orderId", "order_1", "status", "paid")), pay(false));
    // The paid screen finishes with code 1, Activity.RESULT_FIRST_USER. The plugin answers success
    // with the payment id, signature and order id in data.
    assertEquals(1, screenCode);
  }

  @Test
  public void backPressAnswersFailedAndDropsThePayment() {
    q0.payNextAs("pay_1", "sig_1");
    assertEquals(map("status", "failed", "data", "Payment failed"), pay(true));
    // Even with q0.payNextAs called first, a back press finishes the screen with "Back Pressed" as
    // its data, and the reply is failed.
    assertEquals("Back Pressed", screenData);
  }

  @Test
  public void invalidPaymentDetailsFinishBeforePaying() {
    q0.payNextAs("pay_1", "sig_1");
    // "player" has no @ and handle, so the screen finishes before paying, with data that starts
    // with "Exception:" and mentions vpa.
    assertEquals(map("status", "failed", "data", "Payment failed"), pay(false, "upiId", "player"));
    assertTrue(String.valueOf(screenData).startsWith("Exception:") && String.valueOf(screenData).contains("vpa"));
    // started without the payment's arguments
    RazorpayActivity bare = Robolectric.buildActivity(RazorpayActivity.class).create().get();
    assertTrue(bare.isFinishing());
    assertEquals(0, shadowOf(bare).getResultCode());
    // an intent payment names the UPI app instead of a VPA
    q0.payNextAs("pay_2", "sig_2");
    // With upi set to "intent" and upiPaymentPackage naming an app, the same upiId "player" that
    // failed above now answers success.
    assertEquals("success", ((Map<?, ?>) pay(false, "upiId", "player", "upi", "intent",
        "upiPaymentPackage", "in.bank.upi")).get("status"));
  }

  @Test
  public void getUPIMethodsListsTheUpiAppsOfTheDevice() {
    ResolveInfo app = new ResolveInfo();
    app.activityInfo = new ActivityInfo();
    app.activityInfo.packageName = "in.bank.upi";
    app.activityInfo.name = "in.bank.upi.Pay";
    app.nonLocalizedLabel = "Bank UPI";
    shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("upi://pay")), app);
    Map<?, ?> apps = (Map<?, ?>) call("getUPIMethods").get(0);
    Map<?, ?> first = (Map<?, ?>) ((List<?>) apps.get("response")).get(0);
    assertEquals("Bank UPI", first.get("appName"));
    assertEquals("in.bank.upi", first.get("packageName"));
    assertTrue(((String) first.get("appIcon")).startsWith("iVBOR"));
  }

  @Test
  public void cardNumbersAreCheckedByLuhnAndNetwork() {
    // Spaces are accepted. Luhn on 4111111111111111: the doubled digits are the leading 4 and
    // seven 1s, giving 8 + 7×2 = 22; the eight undoubled 1s add 8; and 30 is a multiple of 10.
    assertEquals(Arrays.asList(true), call("isCardValid", "cardNumber", "4111 1111 1111 1111"));
    // Changing the last digit to 2 raises that sum to 31, so the check fails.
    assertEquals(Arrays.asList(false), call("isCardValid", "cardNumber", "4111111111111112"));
    assertEquals(Arrays.asList(false), call("isCardValid", "cardNumber", "9111111111111110")); // Luhn passes, no network
  }

  @Test
  public void vpasAreCheckedByForm() {
    assertEquals(Arrays.asList(true), call("isValidVPA", "vpa", "player.one@okbank"));
    // A VPA with no @ and handle is rejected.
    assertEquals(Arrays.asList(false), call("isValidVPA", "vpa", "player.one"));
  }

  @Test
  public void unknownMethodIsAnError() {
    // An unknown method answers an error with code RAZORPAY_001 rather than notImplemented.
    assertEquals(Arrays.asList("error RAZORPAY_001"), call("isValid"));
  }
}
