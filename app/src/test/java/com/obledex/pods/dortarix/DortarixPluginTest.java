/*
 * Tests the payment flow. initiate starts MainActivity, listens on the event channel when given a
 * receiver, and calls initiatePayment with the URL of a local BankPagesServer. It then builds the
 * DortarixSafeBrowser activity that MainActivity started. PostingWebView keeps the POST the
 * browser asks for; bankAnswers replays it over HTTP and hands the bank's redirect to the web view
 * client as a page start. Each outcome is checked as at most one event on the stream, a finishing
 * browser, and the last GodelTracker log holding "T1:" plus the tracked status.
 */
package com.obledex.pods.dortarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import in.dortarix.bank_server.BankPagesServer;
import in.dortarix.godel.R;
import in.dortarix.godel.core.ConfigServiceTest;
import in.dortarix.juspaysafe.DortarixSafeBrowser;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.solrelio.obledex.MainActivity;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DortarixPluginTest.PostingWebView.class)
public class DortarixPluginTest {
  /** Robolectric's WebView loads nothing: this keeps what it is told to POST, for the test to play it. */
  @Implements(WebView.class)
  public static class PostingWebView extends ShadowWebView {
    /**
     * Static so the test can read them through the class; each postUrl overwrites the previous
     * pair.
     */
    static String url;
    static byte[] data;

    @Implementation
    protected void postUrl(String postUrl, byte[] postData) {
      url = postUrl;
      data = postData;
    }
  }

  /** A Dart-side receiver of replies and events. */
  public static class Got extends ArrayList<Object> implements MethodChannel.Result, EventChannel.EventSink {
    @Override public void success(Object value) { add(value); }
    @Override public void error(String code, String message, Object details) { add("error " + code); }
    @Override public void notImplemented() { add("notImplemented"); }
    @Override public void endOfStream() { add("end"); }
  }

  /**
   * The rootUrl plus the jusPayendUrl that initiate sends; the bank server is given it as where to
   * send the browser.
   */
  private static final String END = "http://127.0.0.1:9/payment/end";
  private final Got replies = new Got();
  private final Got events = new Got();
  private BankPagesServer bank;
  private DortarixSafeBrowser browser;

  @After
  public void stop() {
    // Assigned in pay, which every test calls first.
    bank.stop();
  }

  /** Starts the app, listens (when given events) and initiates a payment of the client as the Dart side; opens the browser it started. */
  public static DortarixSafeBrowser initiate(String clientId, String actionUrl, Got events, Got replies) {
    MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
    DartExecutor dart = app.getFlutterEngine().getDartExecutor();
    if (events != null) dart.listen("com.obledex.pods/dortarix/event", null, events);
    // Wrapped in a HashMap because Map.of is immutable and the standard codec hands maps to the
    // platform as HashMaps. replies receives the answer.
    dart.invokeMethod("com.obledex.pods/dortarix/data", "initiatePayment", new HashMap<>(Map.of("transactionId", "T1",
        "dortaRixMerchantId", "m1", "message", "enc=abc", "dortaRixClientId", clientId, "dortaRixRemarks", "r",
        "actionUrl", actionUrl, "rootUrl", "http://127.0.0.1:9", "jusPayendUrl", "/payment/end")), replies);
    // Builds the activity from the intent MainActivity started, so the browser sees exactly what
    // the plugin sent.
    return Robolectric.buildActivity(DortarixSafeBrowser.class, shadowOf(app).getNextStartedActivity()).setup().get();
  }

  private void pay(boolean listen) throws Exception {
    bank = new BankPagesServer(0, END);
    browser = initiate("c1", bank.url(), listen ? events : null, replies);
    // the config renewed in the background (its version tracked) before the payment's own events
    ConfigServiceTest.await(() -> ShadowLog.getLogsForTag("GodelTracker").stream().anyMatch(log -> log.msg.contains("\"label\":\"version\"")));
    // initiatePayment answered exactly once, with success.
    assertEquals(List.of(Map.of("status", "success", "data", "Payment initiated")), replies);
  }

  /** Plays the web view: POSTs to the bank page and loads the page the bank sends it to. */
  private void bankAnswers() throws Exception {
    HttpURLConnection post = (HttpURLConnection) new URL(PostingWebView.url).openConnection();
    // Redirects are not followed, so the Location header, the page the bank sends the browser to,
    // can be handed to the web view client.
    post.setInstanceFollowRedirects(false);
    post.setDoOutput(true);
    post.getOutputStream().write(PostingWebView.data);
    navigate(post.getHeaderField("Location"));
  }

  private void navigate(String url) {
    WebView web = browser.findViewById(R.id.dortarix_webview);
    // Reports the page start as the web view would, then idles so work posted by the browser runs.
    shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void assertOutcome(Map<String, String> event, String tracked) {
    // A null event means the stream must have received nothing.
    assertEquals(event == null ? List.of() : List.of(event), events);
    assertTrue(browser.isFinishing());
    List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("GodelTracker");
    // The message itself is the assertion text, so a failure shows what was last tracked.
    assertTrue(log.get(log.size() - 1).msg, log.get(log.size() - 1).msg.contains("\"value\":\"T1:" + tracked + "\""));
  }

  @Test
  public void anUnpaidPaymentEndsFailed() throws Exception {
    pay(true);
    bankAnswers();
    // The bank received the encrypted message passed to initiatePayment.
    assertEquals(List.of("enc=abc"), bank.payments());
    assertOutcome(Map.of("status", "failed", "data", "Transaction failure!"), "FAILURE");
  }

  @Test
  public void aPaidPaymentEndsSuccessful() throws Exception {
    pay(true);
    bank.setPaid(true);
    bankAnswers();
    assertOutcome(Map.of("status", "success", "data", "Transaction successful!"), "SUCCESS");
  }

  @Test
  public void backAbortsThePayment() throws Exception {
    pay(true);
    browser.getOnBackPressedDispatcher().onBackPressed();
    shadowOf(Looper.getMainLooper()).idle();
    assertOutcome(Map.of("status", "failed_c", "data", "Transaction cancelled by User!"), "CANCELLED");
  }

  @Test
  public void withoutAListenerTheOutcomeIsOnlyTracked() throws Exception {
    pay(false);
    bankAnswers();
    assertOutcome(null, "FAILURE");
  }

  @Test
  public void onlyTheFirstEndUrlIsReported() throws Exception {
    pay(true);
    // A URL other than the end URL yields no event.
    navigate(bank.url() + "/otp");
    assertEquals(List.of(), events);
    navigate(END + "?status=s");
    // The second end URL, with a failing status, is ignored; the first one decided SUCCESS.
    navigate(END + "?status=f");
    assertOutcome(Map.of("status", "success", "data", "Transaction successful!"), "SUCCESS");
  }
}
