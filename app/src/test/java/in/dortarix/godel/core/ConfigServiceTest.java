/*
 * Covers ConfigService's config lifecycle. The config is built by running a stored or downloaded
 * script's getConfigString for a client, a generated copy is kept on disk, and the service falls
 * back to that copy. Per-bank pi_config overrides are applied on top. Payments go through
 * DortarixPluginTest.initiate, and renewals go through renewInfo, whose success or failure
 * callback is recorded in ran; await polls until that background work lands. The last tests read
 * the config through its consumers: the browser's alert suppression and GodelTracker's log
 * filtering.
 */
package in.dortarix.godel.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import com.obledex.pods.dortarix.DortarixPluginTest;
import in.dortarix.godel.R;
import in.dortarix.godel.ui.OtpScreenTest;
import in.dortarix.godel.analytics.GodelTracker;
import in.dortarix.godel.ui.DortarixBrowserFragment;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DortarixPluginTest.PostingWebView.class)
public class ConfigServiceTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final List<String> ran = new ArrayList<>();

  @Before
  public void freshConfig() {
    DortarixBrowserFragment.shouldResetSingletons = true;
    // Resetting the shared ConfigService before each test keeps a config set by one test out of
    // the next.
    ConfigService.getInstance().resetSingleton();
  }

  public static void await(BooleanSupplier done) throws InterruptedException {
    // Polls up to 3000 times, 20 ms apart, which is about 60 seconds. Each round idles the main
    // looper so callbacks posted to it can run; the final assert fails the test if the condition
    // never held.
    for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(done.getAsBoolean());
  }

  private String version() {
    return ConfigService.getInstance().getConfig().optString("version");
  }

  private void renew(boolean remote, String clientId) throws InterruptedException {
    // ran only grows, so a size above the earlier one means one of the two callbacks has run for
    // this renewal.
    int before = ran.size();
    ConfigService.getInstance().renewInfo(remote, clientId, app, () -> ran.add("success"), () -> ran.add("failure"));
    await(() -> ran.size() > before);
  }

  /** A payment of the client through the plugin, on a page that loads nothing. */
  private static void pay(String clientId) {
    DortarixPluginTest.initiate(clientId, "http://127.0.0.1:9/pay", null, new DortarixPluginTest.Got());
  }

  /** A second payment: its initConfig reads the generated config and the config URL (the class loaded before). */
  private void connectTwice() throws InterruptedException {
    pay("c0");
    // Waits until the config built during the first payment reports version "1" before initConfig
    // reads it.
    await(() -> version().equals("1"));
    ConfigService.getInstance().initConfig(app);
  }

  @Test
  public void eachPaymentRenewsTheConfigForItsOwnClientAndStoresItEncrypted() throws Exception {
    // a script downloaded before: its config tells which client it was run for
    AssetService.getInstance().writeToFile(app.getString(R.string.config_filename), ("function getConfigString() {"
        + " return JSON.stringify({version: clientId, weblab: {auto_submit_otp_enabled: true}}); }").getBytes(), app);
    pay("c1");
    // Waiting on the weblab flag shows that the config reached WebLabService too, not just
    // ConfigService.
    await(() -> WebLabService.getInstance().isEnabled("auto_submit_otp_enabled"));
    assertEquals("c1", version());
    pay("c2");
    await(() -> version().equals("c2"));
    byte[] stored = Files.readAllBytes(new File(app.getDir("dortarix", 0), app.getString(R.string.config_gen_filename)).toPath());
    // The generated config in the dortarix directory does not contain the plain key "version", so
    // it is not kept as readable JSON text.
    assertFalse(new String(stored).contains("version"));
    ConfigService next = new ConfigService();
    next.initConfig(app);
    // A new ConfigService, not the singleton, reads that file back and gets the latest client's
    // version.
    assertEquals("c2", next.getConfig().getString("version"));
  }

  @Test
  public void aDownloadedScriptIsKeptForItsTtlAndANoResultFallsBackToTheGeneratedConfig() throws Exception {
    MockWebServer server = new MockWebServer();
    // One queued response: a script whose getConfigString returns a config for c1 and nothing for
    // any other client.
    server.enqueue(new MockResponse().setBody(
        "function getConfigString() { if (clientId == 'c1') return JSON.stringify({version: '2'}); }"));
    // Both download tests bind this same fixed address and port 18476.
    server.start(InetAddress.getByName("127.0.0.1"), 18476);
    connectTwice();
    renew(true, "c1");
    assertEquals("2", version());
    // Clearing the config makes the next result visible: for c2 the script returns nothing, yet
    // version "2" comes back, taken from the generated config.
    ConfigService.getInstance().setConfig(new JSONObject());
    renew(true, "c2");
    assertEquals("2", version());
    assertEquals(List.of("success", "success"), ran);
    // Only one request reached the server across connectTwice and both renewals, so the downloaded
    // script was reused rather than fetched again.
    assertEquals(1, server.getRequestCount());
    server.shutdown();
  }

  @Test
  public void aFailedDownloadRunsTheFailureAndKeepsTheConfig() throws Exception {
    MockWebServer server = new MockWebServer();
    server.enqueue(new MockResponse().setResponseCode(500));
    server.start(InetAddress.getByName("127.0.0.1"), 18476);
    connectTwice();
    renew(true, "c1");
    // A 500 answer runs only the failure callback, and the config built before stays at version
    // "1".
    assertEquals(List.of("failure"), ran);
    assertEquals("1", version());
    server.shutdown();
  }

  @Test
  public void piConfigOverridesFeaturesInOrderAndSkipsUnknownPathsAndTypes() throws Exception {
    ConfigService config = ConfigService.getInstance();
    // Overrides apply in list order: otp.fragment.timeout becomes the int 5, label is added as a
    // string, and the later long 7 replaces the 5. otp.missing.on names a path that does not
    // exist, and 'bool' is not a known type, so both entries are skipped.
    config.setConfig(new JSONObject("{otp: {fragment: {timeout: 1}}, pi_config: {HDFC: ["
        + "{featureName: 'otp.fragment.timeout', valueType: 'int', featureValue: '5'},"
        + "{featureName: 'otp.fragment.label', valueType: 'string', featureValue: 'x'},"
        + "{featureName: 'otp.fragment.timeout', valueType: 'long', featureValue: 7},"
        + "{featureName: 'otp.missing.on', valueType: 'boolean', featureValue: true},"
        + "{featureName: 'otp.fragment.on', valueType: 'bool', featureValue: true}]}}"));
    config.updatePiConfig("HDFC");
    // SBI has no entry in pi_config, so this call leaves the config as HDFC left it.
    config.updatePiConfig("SBI");
    assertEquals("{\"timeout\":7,\"label\":\"x\"}", config.getConfig().getJSONObject("otp").getJSONObject("fragment").toString());
    assertFalse(config.getConfig().getJSONObject("otp").has("missing"));
  }

  @Test
  public void theBrowserSuppressesOnlyAlertsWhoseUrlAndTextBothMatch() throws Exception {
    ConfigService.getInstance().setConfig(new JSONObject(
        "{suppress_js_alert: {js_alert_object: [{url: 'http://127\\\\.0\\\\.0\\\\.1:9/.*', alertText: 'Session.*'}]}}"));
    WebLabService.setInstance(new WebLabService());
    Activity browser = OtpScreenTest.open();
    WebView web = browser.findViewById(R.id.dortarix_webview);
    WebChromeClient chrome = shadowOf(web).getWebChromeClient();
    List<Object> answers = new ArrayList<>();
    // Both patterns match, so onJsAlert returns true and answers the JsResult itself, which adds
    // one entry to answers.
    assertTrue(chrome.onJsAlert(web, "http://127.0.0.1:9/pay", "Session expired", new JsResult(answers::add)));
    assertEquals(1, answers.size());
    // A match inside the text is not enough: "Your Session expired" fails 'Session.*'. An
    // unmatched alert returns false and leaves its JsResult unanswered.
    assertFalse(chrome.onJsAlert(web, "http://127.0.0.1:9/pay", "Your Session expired", new JsResult(answers::add)));
    // A different host fails the URL pattern even though the text matches.
    assertFalse(chrome.onJsAlert(web, "http://127.0.0.2/pay", "Session expired", new JsResult(answers::add)));
    assertEquals(1, answers.size());
    // a renewed config's rules replace the earlier ones
    ConfigService.getInstance().setConfig(new JSONObject(
        "{suppress_js_alert: {js_alert_object: [{url: 'http://127\\\\.0\\\\.0\\\\.2/.*', alertText: 'Session.*'}]}}"));
    // The chrome client was created under the earlier config, yet the new rule applies at once and
    // the old one no longer does, so rules are read from the current config at each alert.
    assertTrue(chrome.onJsAlert(web, "http://127.0.0.2/pay", "Session expired", new JsResult(answers::add)));
    assertFalse(chrome.onJsAlert(web, "http://127.0.0.1:9/pay", "Session expired", new JsResult(answers::add)));
  }

  private List<String> tracked() {
    // Messages logged under the GodelTracker tag, collected through Robolectric's ShadowLog.
    return ShadowLog.getLogsForTag("GodelTracker").stream().map(log -> log.msg)
        .collect(Collectors.toList());
  }

  @Test
  public void theLogLevelKeepsWhiteListedLabelsAndTheBlackListDropsItsOwn() throws Exception {
    GodelTracker tracker = GodelTracker.getInstance();
    // Log level 0 with otp_received on the black list: the plain message "shown" is logged and the
    // OTP event is dropped.
    ConfigService.getInstance().setConfig(new JSONObject("{logging_level_config: {log_level: 0, white_list: [], "
        + "black_list: [{label: 'otp_received'}]}}"));
    tracker.trackMessage("shown");
    tracker.trackOtpReceived(true);
    ConfigService.getInstance().resetSingleton();
    // Level 1 drops the plain message "hidden" but keeps payment_status because it is
    // white-listed; it is logged as t1:SUCCESS.
    ConfigService.getInstance().setConfig(new JSONObject("{logging_level_config: {log_level: 1, "
        + "white_list: [{label: 'payment_status'}], black_list: []}}"));
    tracker.trackMessage("hidden");
    tracker.trackPaymentStatus("t1", GodelTracker.SUCCESS);
    String log = String.join("\n", tracked());
    assertTrue(log, log.contains("shown") && log.contains("t1:SUCCESS") && log.contains("\"value\":\"1\""));
    assertFalse(log, log.contains("otp_received") || log.contains("hidden"));
  }
}
