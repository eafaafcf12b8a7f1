/*
 * Drives the push-message service under Robolectric with hand-built payloads and checks the
 * notifications it posts: channel, channel sound, title and text, the tap and action intents,
 * fetched pictures, and whether a CleverTap impression is logged. Each test passes extras as
 * alternating key and value strings through push. push starts the service once per call and
 * returns every notification posted so far, not only the new one. Notifications therefore pile up
 * across pushes within one test, so later pushes either cancel all first or tell the older
 * notification apart.
 */
package io.solrelio.obledex.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Settings;
import io.solrelio.obledex.MainActivity;
import io.solrelio.obledex.StartApp;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.util.List;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final NotificationManager manager = context.getSystemService(NotificationManager.class);

  /**
   * Reads the arguments as key, value, key, value, so it needs an even count. Each call starts a
   * fresh service with startCommand and calls StartApp.settle before reading the shadow manager.
   * The returned list holds every notification still posted in this test.
   */
  private List<Notification> push(String... keysAndValues) throws InterruptedException {
    Intent intent = new Intent();
    for (int i = 0; i < keysAndValues.length; i += 2) intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
    Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    StartApp.settle();
    return shadowOf(manager).getAllNotifications();
  }

  /**
   * Reads the sound from the notification's channel, since on channel-based Android the sound
   * belongs to the channel rather than to the notification.
   */
  private Uri sound(Notification n) {
    return manager.getNotificationChannel(n.getChannelId()).getSound();
  }

  /**
   * Builds the android.resource URI inside the app package that the tests expect for a given raw
   * resource id.
   */
  private static Uri raw(int id) {
    return Uri.parse("android.resource://io.solrelio.obledex/" + id);
  }

  @Test
  public void audiencePushShowsANotificationWhoseTapsOpenTheApp() throws Exception {
    Notification n = push("source", "audienceNetwork", "id", "u1", "title", "T", "body", "B", "deep_link", "/d",
        "channelName", "Big milestone", "deep_link_text_1", "One", "deep_link_url_1", "/one",
        "deep_link_text_2", "Two", "deep_link_url_2", "/two").get(0);
    // A channelName containing milestone selects the milestone channel, whose sound and high
    // importance are checked next. The raw id is also opened to show it resolves.
    assertEquals("Milestone-channel", n.getChannelId());
    assertEquals(raw(2131689475), sound(n));
    assertNotNull(context.getResources().openRawResource(2131689475));
    assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("Milestone-channel").getImportance());
    assertEquals("T", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("B", n.extras.getString(Notification.EXTRA_TEXT));
    // The tap intent targets MainActivity and carries the deep link, the payload id as uuid, type
    // audience and some notificationId. The two deep_link_text_n and deep_link_url_n pairs become
    // the action buttons, in order.
    Intent tap = shadowOf(n.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    assertEquals("/d", tap.getStringExtra("deep_link"));
    assertEquals("u1", tap.getStringExtra("uuid"));
    assertEquals("audience", tap.getStringExtra("type"));
    assertNotNull(tap.getStringExtra("notificationId"));
    assertEquals("One", n.actions[0].title);
    assertEquals("/two", shadowOf(n.actions[1].actionIntent).getSavedIntent().getStringExtra("deep_link"));
    assertTrue(ShadowLog.getLogsForTag("CleverTap").isEmpty());
    // A second payload with another URL for action 1 must not reuse the first notification's
    // action intent. The loop skips the first notification by reference and expects every other
    // one to carry /later.
    for (Notification later : push("source", "audienceNetwork", "title", "T2", "deep_link_text_1", "One", "deep_link_url_1", "/later")) {
      if (later != n) assertEquals("/later", shadowOf(later.actions[0].actionIntent).getSavedIntent().getStringExtra("deep_link"));
    }
  }

  @Test
  public void cleverTapPushHandsItsPayloadToTheTapAndTracksTheImpression() throws Exception {
    // With no source key, wzrk_pn sends the payload down the CleverTap path. That path gives the
    // default channel and system sound, wzrk_acct_id as uuid, the whole payload copied into
    // cleverTapExtras, and a Notification Viewed log entry.
    Notification n = push("wzrk_pn", "true", "nt", "T", "nm", "B", "wzrk_acct_id", "acc", "wzrk_cid", "news").get(0);
    assertEquals("Default", n.getChannelId());
    assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, sound(n));
    Intent tap = shadowOf(n.contentIntent).getSavedIntent();
    assertEquals("clevertap", tap.getStringExtra("type"));
    assertEquals("acc", tap.getStringExtra("uuid"));
    assertEquals("T", tap.getBundleExtra("cleverTapExtras").getString("nt"));
    assertTrue(ShadowLog.getLogsForTag("CleverTap").get(0).msg.startsWith("Notification Viewed"));
  }

  @Test
  public void payloadsAreRoutedByTheirSourceFirst() throws Exception {
    // Both markers are present here and source wins, so no CleverTap log appears. After the second
    // push, with an unknown source, the total count is asserted to stay at 1.
    Notification n = push("source", "audienceNetwork", "wzrk_pn", "true", "title", "T").get(0);
    assertEquals("audience", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("type"));
    assertTrue(ShadowLog.getLogsForTag("CleverTap").isEmpty());
    assertEquals(1, push("source", "other", "title", "T2").size());
  }

  @Test
  public void soundFollowsTheChannelNameWhileTheChannelMayNot() throws Exception {
    // promo transactional yields the transactional channel even though promo comes first in the
    // text. With an explicit channelId that channel is used, yet the sound still follows the
    // achievements name.
    Notification n = push("source", "audienceNetwork", "title", "T", "channelName", "promo transactional").get(0);
    assertEquals("Transactional-channel", n.getChannelId());
    assertEquals(raw(2131689473), sound(n));
    manager.cancelAll();
    n = push("source", "audienceNetwork", "title", "T", "channelName", "achievements", "channelId", "Own").get(0);
    assertEquals("Own", n.getChannelId());
    assertEquals(raw(2131689474), sound(n));
  }

  @Test
  public void picturesAreFetchedBeforePostingAndAFailedOneIsLeftOut() throws Exception {
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
    // The server binds to loopback on port 0, so any free port is used. Each push asks for two
    // pictures, so the 404 queued third lands on the second push. The test expects that failure to
    // drop the big-picture template while the large icon still loads.
    try (MockWebServer server = new MockWebServer()) {
      server.start(InetAddress.getByName("127.0.0.1"), 0);
      for (int i = 0; i < 4; i++) {
        server.enqueue(i == 2 ? new MockResponse().setResponseCode(404) : new MockResponse()
            .setHeader("Content-Type", "application/octet-stream").setBody(new Buffer().write(png.toByteArray())));
      }
      String url = server.url("/p.png").toString();
      Notification n = push("source", "audienceNetwork", "title", "T", "image", url, "largeIcon", url).get(0);
      assertNotNull(n.extras.get(Notification.EXTRA_PICTURE));
      assertNotNull(n.getLargeIcon());
      manager.cancelAll();
      n = push("source", "audienceNetwork", "title", "T", "image", url, "largeIcon", url).get(0);
      assertNull(n.extras.get(Notification.EXTRA_TEMPLATE));
      assertNotNull(n.getLargeIcon());
    }
  }
}
