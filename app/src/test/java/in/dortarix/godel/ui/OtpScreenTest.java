/*
 * Drives the payment browser's OTP screen under Robolectric. Each test seeds an in-memory SMS
 * inbox and sends the page's bridge commands through the WebView's "Gatekeeper" JavaScript
 * interface. It then advances the paused main looper and reads the screen's views, plus the last
 * script evaluated in the payment WebView, to see what was shown and submitted. The inbox provider
 * and the lab flags are set up in openBrowser before the browser is opened. UberViewTest also uses
 * the static open and page helpers to get a browser and reach its bridge.
 */
package in.dortarix.godel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import com.obledex.pods.dortarix.DortarixPluginTest;
import in.dortarix.godel.R;
import in.dortarix.godel.core.WebLabService;
import in.dortarix.godel.util.FragmentConfig;
import in.dortarix.juspaysafe.BrowserParams;
import in.dortarix.juspaysafe.DortarixSafeBrowser;
import java.time.Duration;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DortarixPluginTest.PostingWebView.class)
public class OtpScreenTest {
  /** The SMS provider's inbox (content://sms/inbox), in SQLite. */
  public static class SmsInbox extends ContentProvider {
    /**
     * Shared by query and insert. Each onCreate replaces it with a new in-memory database, so
     * every setupContentProvider call in openBrowser starts with an empty inbox.
     */
    static SQLiteDatabase db;
    @Override public boolean onCreate() {
      db = SQLiteDatabase.create(null);
      // The columns match the platform inbox: address is the sender, body is the text, and date is
      // the receive time in milliseconds, as sms() writes it.
      db.execSQL("create table inbox(_id integer primary key, address text, body text, date integer)");
      return true;
    }
    /**
     * Ignores the URI and passes the projection, selection, arguments and sort order straight to
     * SQLite, with no grouping.
     */
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return db.query("inbox", p, s, a, null, null, o); }
    /**
     * Appends the new row id to the given URI. SQLite's insert returns -1 on failure, so a failed
     * insert would show up as "-1" at the end of the URI.
     */
    @Override public Uri insert(Uri u, ContentValues v) { return Uri.withAppendedPath(u, "" + db.insert("inbox", null, v)); }
    @Override public String getType(Uri u) { return null; }
    /**
     * Delete and update change no rows and report zero. The tests here add messages only through
     * sms().
     */
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
  }

  private DortarixSafeBrowser browser;
  private WebView web;

  @Before
  public void openBrowser() {
    Robolectric.setupContentProvider(SmsInbox.class, "sms");
    WebLabService labs = new WebLabService(); // the browser's uber needs one; OTP flags on as with none
    labs.enable("auto_submit_otp_enabled");
    labs.enable("remove_otp_fragment_after_first_submission");
    // Installed as the shared instance before open(), so it is in place when the browser is
    // created.
    WebLabService.setInstance(labs);
    browser = open();
    web = browser.findViewById(R.id.dortarix_webview);
    // Runs one second of posted work, so start-up tasks are done before a test sends its first
    // command.
    idle(1);
  }

  /** Opens the payment browser (as the plugin does, less openDortarixConnection) on a page that loads nothing. */
  public static DortarixSafeBrowser open() {
    // A plain activity, set up only to serve as the host that start() launches from.
    Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    BrowserParams params = new BrowserParams();
    params.setUrl("http://127.0.0.1:9/pay");
    params.setPostData("enc=abc");
    params.setCustomParameters(Map.of());
    DortarixSafeBrowser.start(host, params, null);
    // Builds the browser from the intent that start() asked the host to launch, read back through
    // the host's shadow. setup() takes it to resumed, so its views exist.
    return Robolectric.buildActivity(DortarixSafeBrowser.class, shadowOf(host).getNextStartedActivity()).setup().get();
  }

  /** The page's bridge command. */
  public static void page(WebView web, String command, String argument) {
    ((AcsInterface) shadowOf(web).getJavascriptInterface("Gatekeeper")).invoke(command, argument);
    // Runs only what is due now on the main thread. Callers can check views right after a command,
    // while delayed tasks such as countdowns stay pending.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void idle(int seconds) {
    // Moves the paused clock forward and runs every task due in that span. In the first test,
    // idle(6) is enough for the auto-submit to happen.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }

  private void sms(String address, String body, long date) {
    ContentValues v = new ContentValues();
    v.put("address", address);
    v.put("body", body);
    v.put("date", date);
    // Goes through the browser's own resolver, so the row lands in SmsInbox's database.
    browser.getContentResolver().insert(Uri.parse("content://sms/inbox"), v);
  }

  private void page(String command, String argument) {
    page(web, command, argument);
  }

  private View view(int id) {
    return browser.findViewById(id);
  }

  private String submitted() {
    // Null until a script has been evaluated. Submissions and the regenerate request show up here.
    return shadowOf(web).getLastEvaluatedJavascript();
  }

  @Test
  public void theInboxOtpIsShownAndSubmittedAfterTheCountdown() throws Exception {
    // An older message, dated 100 s before now. The screen is expected to show the newer code
    // below.
    sms("AD-HDFCBK", "Old OTP 111111", System.currentTimeMillis() - 100_000);
    sms("AD-HDFCBK", "123456 is the OTP of your payment", System.currentTimeMillis());
    page("SHOW_OTP_FRAGMENT", new JSONObject().put("bank", "HDFC").toString());
    assertEquals("123456", ((TextView) view(R.id.otp_value)).getText().toString());
    // Nothing has been submitted before the countdown runs.
    assertNull(submitted());
    idle(6);
    // The submission is a script that sets a field's value to the code. If the check fails, the
    // whole script is printed as the message.
    assertTrue(submitted(), submitted().contains("f.value='123456'"));
    assertEquals("auto", DortarixBrowserFragment.otpSubmissionType);
    // The screen is gone after the first submission, as the
    // remove_otp_fragment_after_first_submission flag asks.
    assertNull(view(R.id.otp_value));
  }

  @Test
  public void anSmsArrivingDuringTheSessionIsFoundByPolling() throws Exception {
    FragmentConfig.put("sms_polling_interval", "50");
    // With polling on and an empty inbox, the waiting layout shows.
    page("SHOW_OTP_FRAGMENT", new JSONObject().put("bank", "ICICI").put("polling", true).toString());
    assertEquals(View.VISIBLE, view(R.id.otp_waiting_layout).getVisibility());
    sms("VM-ICICIB", "OTP 654321 for your card payment", System.currentTimeMillis());
    // Waits in real time instead of moving the paused clock, then runs whatever was posted to the
    // main thread. It gives up after 1200 rounds of 50 ms (about 60 s).
    for (int i = 0; i < 1200 && view(R.id.otp_layout).getVisibility() != View.VISIBLE; i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals("654321", ((TextView) view(R.id.otp_value)).getText().toString());
  }

  @Test
  public void withoutAnSmsInTheWindowTheRetryOptionsShow() throws Exception {
    page("SHOW_OTP_FRAGMENT", new JSONObject().put("bank", "SBI").toString());
    // After 61 s with no message, the retry options appear.
    idle(61);
    assertEquals(View.VISIBLE, view(R.id.after_timer_layout).getVisibility());
    assertEquals("Wait for 30s more", ((TextView) view(R.id.wait_30s)).getText().toString());
    view(R.id.wait_30s).performClick();
    assertEquals(View.VISIBLE, view(R.id.otp_waiting_layout).getVisibility());
    // After the extra 30 s the options come back; 31 s is just past that.
    idle(31);
    assertEquals(View.VISIBLE, view(R.id.after_timer_layout).getVisibility());
    // Regenerate sends a script naming regenerateOtp to the page, and the screen goes back to
    // waiting.
    view(R.id.Regenerate_otp).performClick();
    assertTrue(submitted().contains("regenerateOtp"));
    assertEquals(View.VISIBLE, view(R.id.otp_waiting_layout).getVisibility());
    // The page can bring the options back with no argument; choosing manual entry removes the OTP
    // screen.
    page("SHOW_RETRY_OPTIONS", null);
    ((TextView) view(R.id.otp_enter_manually)).performClick();
    assertNull(view(R.id.otp_value));
  }

  @Test
  public void afterThreeStopsTheOtpWaitsForApproval() throws Exception {
    sms("AX-AXISBK", "Your OTP is 777888", System.currentTimeMillis());
    // In each of three rounds the stop button is long-pressed, and even 6 s later the code waits
    // for approval instead of being submitted.
    for (int stops = 0; stops < 3; stops++) {
      page("SHOW_OTP_FRAGMENT", new JSONObject().put("bank", "AXIS").toString());
      assertEquals(View.VISIBLE, view(R.id.stop_auto_submit_button).getVisibility());
      view(R.id.stop_auto_submit_button).performLongClick();
      idle(6);
      assertNull(submitted());
      assertEquals(View.VISIBLE, view(R.id.otp_approve_button).getVisibility());
    }
    page("SHOW_OTP_FRAGMENT", new JSONObject().put("bank", "AXIS").toString());
    // On the fourth opening the stop button is hidden, and tapping approve submits the code,
    // recorded as manual.
    assertEquals(View.GONE, view(R.id.stop_auto_submit_button).getVisibility());
    view(R.id.otp_approve_button).performClick();
    assertTrue(submitted().contains("f.value='777888'"));
    assertEquals("manual", DortarixBrowserFragment.otpSubmissionType);
  }

  @Test
  public void aDeclinedBankMessageGivesNoOtp() throws Exception {
    // The message says the request failed, even though it contains six digits.
    sms("CITIBK", "Request unsuccessful, the combination of Mobile Number and card is wrong. OTP 246810 not sent",
        System.currentTimeMillis());
    page("SHOW_OTP_FRAGMENT", new JSONObject().put("bank", "CITIBK").toString());
    // No code is taken from it: the screen keeps waiting and the OTP layout stays gone.
    assertEquals(View.VISIBLE, view(R.id.otp_waiting_layout).getVisibility());
    assertEquals(View.GONE, view(R.id.otp_layout).getVisibility());
  }
}
