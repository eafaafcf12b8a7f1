/*
 * Robolectric tests drive MainActivity through its WebView. Each test starts the activity, then
 * fakes WebViewClient and WebChromeClient callbacks, calls on the "Android" JavaScript bridge,
 * broadcasts and activity results. It then checks which URL or javascript: call the WebView
 * received. Every loaded URL is also recorded in the list held by the StartRummy.LoadedUrls
 * shadow, and the @Before step empties that list so tests do not see each other's loads. The main
 * looper is idled after each action so posted work has run before anything is asserted.
 */
package com.obledex.rummy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartRummy.LoadedUrls.class)
public class MainActivityTest {
  /**
   * Pages the activity is expected to load start with this prefix; onlyUrlsUnderRootAreLoaded pins
   * which suffixes still count as inside it.
   */
  static final String ROOT = "http://127.0.0.1:8080/cardgame";
  MainActivity a;
  WebView web;

  @Before
  public void clear() {
    StartRummy.LoadedUrls.urls.clear();
  }

  MainActivity start(Intent intent) {
    // setup runs create, start and resume, so the first page load has already been requested when
    // this returns.
    a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    web = a.mWebView;
    idle();
    return a;
  }

  static void idle() {
    // Runs main-looper tasks due within 100 ms; longer timers, such as the offline reload button,
    // need a longer idle of their own.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
  }

  String last() {
    // Only the most recent load; use loaded to find an earlier javascript: call that a later load
    // replaced.
    return shadowOf(web).getLastLoadedUrl();
  }

  boolean loaded(String url) {
    return StartRummy.LoadedUrls.urls.contains(url);
  }

  void pageFinished(String url) {
    // onPageStarted comes before onPageFinished to match the order a real load reports them.
    web.getWebViewClient().onPageStarted(web, url, null);
    web.getWebViewClient().onPageFinished(web, url);
    idle();
  }

  WebViewJavaScriptInterface bridge() {
    return (WebViewJavaScriptInterface) shadowOf(web).getJavascriptInterface("Android");
  }

  @Test
  public void startShowsLoaderThenRegisterPage() {
    start(null);
    assertEquals(ROOT + "/register", last());
    assertEquals(View.VISIBLE, a.findViewById(R.id.arcView).getVisibility());
    pageFinished(ROOT + "/register");
    assertNull(a.findViewById(R.id.arcView));
    assertEquals(View.VISIBLE, a.findViewById(R.id.advanced_webview_container).getVisibility());
    ArcView splash = Robolectric.buildActivity(SplashActivity.class).setup().get().findViewById(R.id.arcView);
    assertTrue(splash.getAnimation() instanceof ArcAngleAnimation || splash.getArcAngle() > 0);
    splash.setArcAngle(90);
    // An interpolated time of 1 is the end of the animation, so whatever angle was set before, the
    // label reaches "100%" for the 360 target.
    new ArcAngleAnimation(splash, 360).applyTransformation(1f, new android.view.animation.Transformation());
    assertEquals("100%", splash.percentage);
    assertFalse(StartRummy.LoadedUrls.debugging);
  }

  @Test
  public void offlineScreenSwitchesWithConnectivity() {
    ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    // With no active network the activity must start on its offline screen.
    shadowOf(cm).setActiveNetworkInfo(null);
    start(null);
    View offline = a.findViewById(R.id.offline_container);
    assertEquals(View.VISIBLE, offline.getVisibility());
    // Fifteen seconds of idling lets the delayed reload button appear.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
    assertEquals(View.VISIBLE, a.findViewById(R.id.reloadbtn).getVisibility());
    a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
    idle();
    assertEquals(View.GONE, offline.getVisibility());
    // Regaining connectivity hides the offline screen and reloads the WebView exactly once; losing
    // it again shows the screen again.
    assertEquals(1, shadowOf(web).getReloadInvocations());
    a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
    idle();
    assertEquals(View.VISIBLE, offline.getVisibility());
  }

  @Test
  public void bridgeToastVibrateShareAndBranchFlush() {
    start(null);
    bridge().showToast("hi");
    assertEquals("hi", ShadowToast.getTextOfLatestToast());
    bridge().setVibration(300);
    assertEquals(300, shadowOf((android.os.Vibrator) a.getSystemService(android.content.Context.VIBRATOR_SERVICE)).getMilliseconds());
    bridge().shareApp("link", "subject", "title");
    // Sharing goes through a chooser, so the real share intent sits in EXTRA_INTENT, with text
    // built as title, newline, link.
    Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("title\nlink", share.getStringExtra(Intent.EXTRA_TEXT));
    assertEquals("subject", share.getStringExtra(Intent.EXTRA_SUBJECT));
    bridge().openWebView();
    idle();
    assertNull(a.findViewById(R.id.arcView));
    assertNull(a.findViewById(R.id.reloadbtn));
    // The pending attribution event is only flushed to the page once the socket reports connected,
    // as a sendClickStreamTracking call carrying JSON.
    bridge().webSocketConnected();
    idle();
    assertTrue(last(), last().startsWith("javascript:sendClickStreamTracking('BRANCH_ON_INIT','{"));
  }

  @Test
  public void phoneHintThenSmsOtp() {
    start(null);
    // The first argument picks the page callback suffix: "2" leads to InsertMobileNumber2 and
    // later InsertOTPNumber2.
    bridge().requestHint("2", "true");
    assertEquals("com.google.android.gms.auth.api.credentials.PICKER", shadowOf(a).getNextStartedActivity().getAction());
    shadowOf(a).callOnActivityResult(9002, Activity.RESULT_OK, new Intent().putExtra(Credential.EXTRA_KEY, new Credential("+919876543210")));
    idle();
    // The +91 country code is dropped before the number reaches the page.
    assertEquals("javascript:InsertMobileNumber2('9876543210');", last());
    a.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).setPackage(a.getPackageName())
        .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "123456 was sent; your OTP is 654321. Ref 1234567"));
    idle();
    // The code taken is 654321, not the earlier six-digit 123456 or the seven-digit reference, so
    // the parser cannot simply take the first run of digits.
    assertEquals("javascript:InsertOTPNumber2('654321');", last());
    bridge().requestHint("1", "false");
    shadowOf(a).callOnActivityResult(9002, Activity.RESULT_CANCELED, null);
    idle();
    // A cancelled picker with no data still hands control back to the page by focusing its input.
    assertEquals("javascript:focusOnInput();", last());
  }

  @Test
  public void facebookAndGoogleLogins() {
    start(null);
    bridge().makeFBRequest();
    Intent fb = shadowOf(a).getNextStartedActivityForResult().intent;
    // receiveResult answers the exact intent the activity started for a result.
    shadowOf(a).receiveResult(fb, Activity.RESULT_OK, new Intent().putExtra("access_token", "tok").putExtra("user_id", "7"));
    idle();
    assertEquals("javascript:ApkfacebookCall('tok');", last());
    bridge().makeGoogleRequest();
    Intent google = shadowOf(a).getNextStartedActivityForResult().intent;
    Bundle account = new Bundle();
    account.putString("id", "g1");
    account.putString("displayName", "O'Neil");
    account.putString("idToken", "jwt");
    account.putString("email", "a@b.c");
    shadowOf(a).receiveResult(google, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
    idle();
    // The apostrophe is escaped as \' so the single-quoted JavaScript literal stays intact.
    assertEquals("javascript:ApkGoogleLoginCall('g1','O\\'Neil','jwt','a@b.c');", last());
  }

  @Test
  public void linkRoutingAndPopUps() {
    start(null);
    WebViewClient client = web.getWebViewClient();
    assertTrue(client.shouldOverrideUrlLoading(web, "tel:5551234"));
    // The dialled number is replaced by a fixed one; sms: is swallowed without starting anything,
    // and mailto: goes through a chooser addressed to a fixed support address.
    assertEquals(Uri.parse("tel:18001234567"), shadowOf(a).getNextStartedActivity().getData());
    assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=x"));
    assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
    assertTrue(client.shouldOverrideUrlLoading(web, "sms:123"));
    assertNull(shadowOf(a).getNextStartedActivity());
    assertTrue(client.shouldOverrideUrlLoading(web, "mailto:x@y.z"));
    Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("support@cardgame.example", mail.getData().getSchemeSpecificPart());
    // A URL under ROOT returns false, so the WebView itself loads it.
    assertFalse(client.shouldOverrideUrlLoading(web, ROOT + "/lobby"));

    Message msg = Message.obtain(new android.os.Handler(Looper.getMainLooper()));
    // onCreateWindow expects a Message whose obj is a WebViewTransport; the pop-up is then
    // attached as a child of the main WebView.
    msg.obj = web.new WebViewTransport();
    shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, msg);
    WebView popUp = a.newWebView;
    assertSame(web, popUp.getParent());
    assertTrue(client.shouldOverrideUrlLoading(popUp, "whatsapp://send?text=join"));
    Intent whatsapp = shadowOf(a).getNextStartedActivity();
    // A send link opened in the pop-up is handed to the messaging app's package, with its text
    // query parameter as EXTRA_TEXT.
    assertEquals("com.whatsapp", whatsapp.getPackage());
    assertEquals("join", whatsapp.getStringExtra(Intent.EXTRA_TEXT));
    // From here startActivity fails when no activity resolves, so smsto: must fall back to a
    // dialog while the main WebView stays attached.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    assertTrue(client.shouldOverrideUrlLoading(web, "smsto:123"));
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    assertNotNull(web.getParent());
  }

  @Test
  public void popUpClosesItselfOnCloseUrl() throws InterruptedException {
    start(null);
    Message msg = Message.obtain(new android.os.Handler(Looper.getMainLooper()));
    msg.obj = web.new WebViewTransport();
    shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, msg);
    assertFalse(a.isClosableUrl(null));
    // An error=access_denied redirect counts as a closing URL.
    a.newWebView.loadUrl("https://accounts.example/oauth?error=access_denied");
    // the pop-up's poll timer runs on its own thread: wait for the close it posts
    long end = System.currentTimeMillis() + 60000;
    // Bounded to 60 s of real time, so a pop-up that never closes fails the assertion instead of
    // hanging the test.
    while (a.newWebView.getParent() != null && System.currentTimeMillis() < end) {
      Thread.sleep(20);
      idle();
    }
    assertNull(a.newWebView.getParent());
  }

  @Test
  public void attributionReachesPageAndDeepLinkLoads() {
    start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://rummy.app.link/x?ad=promo&utm_source=mail&utm_campaign=c1")));
    pageFinished(ROOT + "/register");
    // utm_source and utm_campaign fill the first and third arguments; absent parameters are passed
    // as empty strings.
    assertTrue(loaded("javascript:saveUtmParams('mail','','c1','','');"));
    // The ad parameter is appended to the user agent after the fixed app suffix.
    assertTrue(web.getSettings().getUserAgentString().endsWith("/crosswalk-freeapp/1.27/promo"));
    assertTrue(last().contains("BRANCH_ON_REGISTER") && last().contains("\"ad\":\"promo\""));
    String deep = ROOT + "/tables?from=mail.com";
    Robolectric.buildActivity(MainActivity.class).get();
    // The custom scheme wraps a full URL under ROOT; the next onResume loads it, and a second
    // onResume does not load it again, while the intent keeps its data.
    a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("jungleerummyps://" + deep)));
    a.onResume();
    idle();
    assertTrue(loaded(deep));
    StartRummy.LoadedUrls.urls.clear();
    a.onResume();
    assertFalse(loaded(deep));
    assertEquals("jungleerummyps://" + deep, a.getIntent().getDataString());
  }

  @Test
  public void pageLoadHandsDeviceDataToPageAndSharesId() {
    start(null);
    pageFinished(ROOT + "/register");
    // The first load after a page finishes includes a saveDeviceData call.
    assertTrue(StartRummy.LoadedUrls.urls.stream().anyMatch(u -> u.startsWith("javascript:saveDeviceData('0000','")));
    a.insertNewRecord("4711");
    // The id is stored under psAppID through the shared provider and read back through the same
    // content URI ending in that key.
    android.database.Cursor c = a.getContentResolver().query(Uri.parse("content://com.obledex.rummy/share_data/psAppID"), null, null, null, null);
    assertTrue(c.moveToFirst());
    assertEquals("4711", c.getString(c.getColumnIndex("value")));
    pageFinished("https://other.example/pay");
    // Finishing a page outside ROOT shows linear_view.
    assertEquals(View.VISIBLE, a.findViewById(R.id.linear_view).getVisibility());
  }

  @Test
  public void pushShowsNotificationAndClickOpensItsPage() throws Exception {
    start(null);
    String page = ROOT + "/promo";
    // A push marked as webengage carries JSON with a LINK cta; the service must post one
    // notification whose content intent opens an activity that loads that link.
    Robolectric.buildService(MyFirebaseMessagingService.class, new Intent().putExtra("source", "webengage")
        .putExtra("message_data", "{\"title\":\"Bonus\",\"message\":\"Play now\",\"cta\":{\"type\":\"LINK\",\"link\":\"" + page + "\"}}"))
        .create().startCommand(0, 1);
    NotificationManager nm = a.getSystemService(NotificationManager.class);
    assertEquals(1, shadowOf(nm).getAllNotifications().size());
    shadowOf(nm).getAllNotifications().get(0).contentIntent.send();
    idle();
    Intent open = shadowOf(a.getApplication()).getNextStartedActivity();
    MainActivity next = Robolectric.buildActivity(MainActivity.class, open).setup().get();
    assertEquals(page, shadowOf(next.mWebView).getLastLoadedUrl());
  }

  @Test
  public void onlyUrlsUnderRootAreLoaded() {
    start(null);
    assertTrue(a.checkURLToBeLoaded(ROOT));
    assertTrue(a.checkURLToBeLoaded(ROOT + "?a=1"));
    assertTrue(a.checkURLToBeLoaded(ROOT + "#x"));
    // A host that merely starts with ROOT's text is rejected, as is null.
    assertFalse(a.checkURLToBeLoaded(ROOT + ".evil.example/"));
    assertFalse(a.checkURLToBeLoaded(null));
    a.parseCode("no code here 12345");
    idle();
    // Five digits are not taken as a code, so the page gets an empty string; with no requestHint
    // call, the callback name has no suffix.
    assertEquals("javascript:InsertOTPNumber('');", last());
  }
}
