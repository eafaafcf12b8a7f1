/*
 * Checks MainActivity's Flutter side through its Dart executor. A test starts the activity,
 * optionally with a launch intent, and calls methods on the "test_activity" channel as Dart would.
 * After each call it settles the looper, so the answer has reached the shared replies receiver.
 * Answers are read from replies.got by position, so each test's checks follow the order of its
 * calls.
 */
package io.solrelio.obledex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.obledex.pods.PodsPlugin;
import io.flutter.embedding.engine.dart.DartExecutor;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * Has no name, so it keeps answers without printing them. One receiver holds every call's answer
   * in order.
   */
  private final StartApp.Receiver replies = new StartApp.Receiver(null);
  private ActivityController<MainActivity> app;

  private DartExecutor start(Intent launch) {
    app = Robolectric.buildActivity(MainActivity.class, launch).setup();
    return app.get().getFlutterEngine().getDartExecutor();
  }

  private void call(DartExecutor dart, String method) throws InterruptedException {
    // StartApp.settle runs the looper and any AsyncTask work until the reply is in, before the
    // next call is made.
    dart.invokeMethod("test_activity", method, null, replies);
    StartApp.settle();
  }

  @Test
  public void startRegistersThePluginsThroughTheRegistrant() {
    start(null);
    assertTrue(app.get().getFlutterEngine().getPlugins().has(PodsPlugin.class));
  }

  @Test
  public void getAaidAnswersTheAdvertisingIdOrNullWhenTheLookupFails() throws Exception {
    DartExecutor dart = start(null);
    // The first lookup runs before the Play services package is installed and is expected to
    // answer null. The second runs after the install and should answer the advertising id.
    call(dart, "getAAID");
    PackageInfo playServices = new PackageInfo();
    playServices.packageName = "com.google.android.gms";
    shadowOf(context.getPackageManager()).installPackage(playServices);
    call(dart, "getAAID");
    assertNull(replies.got.get(0));
    assertNotNull(replies.got.get(1));
    assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(context).getId(), replies.got.get(1));
  }

  @Test
  public void getDeeplinkEventHandsTheLaunchIntentOutOnce() throws Exception {
    // The expected map renames notificationId to id and adds the URI's path, /offers/1, as
    // uri_data_deep_link.
    DartExecutor dart = start(new Intent(context, MainActivity.class).setData(Uri.parse("app://o/offers/1"))
        .putExtra("deep_link", "/promo").putExtra("uuid", "u").putExtra("notificationId", "7").putExtra("type", "audience"));
    call(dart, "getDeeplinkEvent");
    // The second call is expected to answer null, because the event is handed out once.
    call(dart, "getDeeplinkEvent");
    assertEquals(Map.of("deep_link", "/promo", "uuid", "u", "id", "7", "type", "audience", "uri_data_deep_link", "/offers/1"),
        replies.got.get(0));
    assertNull(replies.got.get(1));
  }

  @Test
  public void newIntentReachesTheDeeplinkListenerAndACleverTapTapIsTracked() throws Exception {
    DartExecutor dart = start(null);
    call(dart, "getDeeplinkEvent");
    StartApp.Receiver events = new StartApp.Receiver(null);
    // Events on the "deeplink" channel are collected but not printed.
    dart.listen("deeplink", null, events);
    Bundle cleverTap = new Bundle();
    cleverTap.putString("wzrk_pn", "true");
    // Sent while the listener is active, so the event is expected on the stream, and the
    // getDeeplinkEvent call after it answers null at index 1. The wzrk_pn extra should make the
    // click be logged once under the tag checked below.
    app.newIntent(new Intent(context, MainActivity.class).putExtra("type", "clevertap").putExtra("uuid", "acc")
        .putExtra("cleverTapExtras", cleverTap));
    call(dart, "getDeeplinkEvent");
    dart.cancel("deeplink", null);
    // Sent after the listener was cancelled, so it must add no event; the count stays at one.
    app.newIntent(new Intent(context, MainActivity.class).putExtra("uuid", "later"));

    assertEquals(1, events.got.size());
    assertEquals("acc", ((Map<?, ?>) events.got.get(0)).get("uuid"));
    assertEquals("clevertap", ((Map<?, ?>) events.got.get(0)).get("type"));
    assertNull(replies.got.get(1));
    List<ShadowLog.LogItem> tracked = ShadowLog.getLogsForTag("CleverTap");
    assertEquals(1, tracked.size());
    assertTrue(tracked.get(0).msg, tracked.get(0).msg.startsWith("Notification Clicked Bundle[{wzrk_pn=true}]"));
  }
}
