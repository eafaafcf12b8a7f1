package com.obledex.jg_clickstream;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import android.content.Context;
import android.os.Build;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vallalio.jg_clickstream_temp.clickstream.analytics.ClickStreamAnalytics;
import com.vallalio.jg_clickstream_temp.clickstream.helper.AnalyticCookieStore;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;
import java.net.InetAddress;
import java.util.*;
import java.util.function.BooleanSupplier;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** The click-stream channel as the app registers it, against a collecting server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class JgClickstreamPluginTest {
  /**
   * The Robolectric application, used by the WorkManager installed in start, by the engine, and by
   * the direct sync calls.
   */
  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * Bound in start and shut down in stop; each test enqueues the answers it wants the next request
   * to get.
   */
  private final MockWebServer server = new MockWebServer();
  /**
   * Set in start from the engine, and used by call for every channel invocation.
   */
  private DartExecutor dart;

  @Before
  public void start() throws Exception {
    // Robolectric starts no manifest providers: WorkManager (real) gets in-line executors, as its test helper does
    // (and the process name Robolectric runs under as the default process, which it reports apart from the manifest's)
    Configuration config = new Configuration.Builder().setExecutor(Runnable::run).setTaskExecutor(Runnable::run)
        .setDefaultProcessName(android.app.Application.getProcessName()).build();
    // Replaces the WorkManager singleton, so WorkManager.getInstance(context) in work() returns
    // this instance, whose executors run each task on the calling thread.
    WorkManagerImpl.setDelegate(new WorkManagerImpl(context, config, new WorkManagerTaskExecutor(Runnable::run), true));
    // Port 0 lets the system pick a free port; init passes it on through server.url("/").
    server.start(InetAddress.getByName("127.0.0.1"), 0);
    // Built after the WorkManager setup above, with the plugins registered as the app registers
    // them.
    FlutterEngine engine = new FlutterEngine(context);
    GeneratedPluginRegistrant.registerWith(engine);
    dart = engine.getDartExecutor();
  }

  @After
  public void stop() throws Exception {
    server.shutdown();
    // Closes the work database of the WorkManager installed in start.
    WorkManagerImpl.getInstance(context).getWorkDatabase().close();
  }

  /**
   * Only an answer given during invokeMethod is seen. Otherwise the prefilled "no reply" comes
   * back, and the assertNull in init and addEvent fails on it, as it does on "error …" or "not
   * implemented".
   */
  private Object call(String method, Object args) {
    Object[] reply = {"no reply"};
    dart.invokeMethod("com.obledex.pods/jg_clickstream/data", method, args, new MethodChannel.Result() {
      public void success(Object result) { reply[0] = result; }
      public void error(String code, String message, Object details) { reply[0] = "error " + message; }
      public void notImplemented() { reply[0] = "not implemented"; }
    });
    return reply[0];
  }

  /**
   * Builds a map from alternating keys and values, so a duplicate key keeps its last value and an
   * odd count throws.
   */
  private static Map<String, Object> map(Object... pairs) {
    Map<String, Object> map = new HashMap<>();
    for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
    return map;
  }

  /**
   * The delay is in seconds: init(15, true) makes the first successful sync() return 15. The
   * cookie "jg_visit=1" is what the first request is expected to carry.
   */
  private void init(int delay, boolean looping) {
    assertNull(call("init", map("url", server.url("/").toString(), "enable", true, "timeout", 30, "delay", delay,
        "retryLimit", 2, "flushQueue", true, "looping", looping, "token", "t1", "productId", 7, "domain", "web",
        "channelId", 3, "refURL", "https://ref.example/", "refCode", "R9", "analyticCookie", "jg_visit=1")));
  }

  private void addEvent(String name) {
    // These properties come back in the payload as the event's eventMetadata.
    assertNull(call("addEvent", map("name", name, "source", "lobby", "journey", "join",
        "properties", new HashMap<>(map("table", "t7")))));
  }

  /**
   * Fails the test unless the request went to POST /click/track, then parses its body as a JSON
   * object.
   */
  private static JsonObject body(RecordedRequest request) {
    assertEquals("POST /click/track HTTP/1.1", request.getRequestLine());
    return JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
  }

  private List<WorkInfo> work() {
    try {
      // get() blocks on the future; with in-line executors it is already complete.
      return WorkManager.getInstance(context).getWorkInfosByTag("click_stream_tag").get();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private static void await(BooleanSupplier done) throws InterruptedException {
    // Polls every 20 ms up to 3000 times, about 60 s, then asserts one final check so a timeout
    // fails.
    for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) Thread.sleep(20);
    assertTrue(done.getAsBoolean());
  }

  /** The background sync as its worker runs it; answers the delay (s) of the next sync that it schedules. */
  private long sync(MockResponse response) throws Exception {
    // IDs already present let the loop below single out the one work request this sync schedules.
    Set<UUID> before = new HashSet<>();
    for (WorkInfo info : work()) before.add(info.getId());
    server.enqueue(response);
    ClickStreamAnalytics.INSTANCE.sync(context, false);
    // The sync is complete once a new tagged work request exists.
    await(() -> work().size() > before.size());
    for (WorkInfo info : work()) {
      if (!before.contains(info.getId())) {
        // The work spec holds initialDelay in milliseconds; dividing by 1000 gives seconds, so
        // 15000 becomes 15.
        return WorkManagerImpl.getInstance(context).getWorkDatabase().workSpecDao()
            .getWorkSpec(info.getId().toString()).initialDelay / 1000;
      }
    }
    throw new AssertionError();
  }

  private static String firstEvent(JsonObject payload) {
    return payload.getAsJsonArray("events").get(0).getAsJsonObject().get("name").getAsString();
  }

  @Test
  public void queuedEventsGoOutInTheBackgroundSyncWithTheVisitAndCookie() throws Exception {
    // Enqueued before init so it answers the send that startAnalytics triggers. Its Set-Cookie is
    // expected to replace the stored cookie (checked at the end).
    server.enqueue(new MockResponse().addHeader("Set-Cookie", "jg_visit=2"));
    init(1, false);
    addEvent("tap");
    assertNull(call("startAnalytics", null));
    RecordedRequest request = null;
    // Advances the main looper 100 ms and polls the server 100 ms, up to 600 rounds, about 2
    // minutes. If nothing arrives, request stays null and the next line throws.
    for (int i = 0; i < 600 && request == null; i++) {
      ShadowLooper.idleMainLooper(100, MILLISECONDS);
      request = server.takeRequest(100, MILLISECONDS);
    }
    assertEquals("jg_visit=1", request.getHeader("cookie"));
    JsonObject payload = body(request);
    JsonObject event = payload.getAsJsonArray("events").get(0).getAsJsonObject();
    assertEquals("tap", event.get("name").getAsString());
    assertEquals("lobby", event.get("source").getAsString());
    assertEquals("join", event.get("journey").getAsString());
    assertEquals("t7", event.getAsJsonObject("eventMetadata").get("table").getAsString());
    JsonObject visit = payload.getAsJsonObject("visit");
    assertEquals(7, visit.get("productId").getAsInt());
    assertEquals("web", visit.get("domain").getAsString());
    assertEquals(3, visit.get("channelId").getAsInt());
    assertEquals("R9", visit.get("refCode").getAsString());
    assertEquals(Build.MODEL, visit.get("model").getAsString());
    // Matches the "1.0" that getAppVersion answers.
    assertEquals(1.0, visit.get("appVersion").getAsDouble(), 0);
    await(() -> "jg_visit=2".equals(AnalyticCookieStore.INSTANCE.getAnalyticCookie()));
  }

  @Test
  public void theServersCookieGoesBackWithTheNextSendAndLogoutForgetsIt() throws Exception {
    init(15, true);
    assertNull(call("setUser", 11));
    addEvent("a");
    // With looping on, a successful sync schedules the next one after the configured 15 s.
    assertEquals(15, sync(new MockResponse().addHeader("Set-Cookie", "jg_visit=2")));
    assertEquals("jg_visit=1", server.takeRequest().getHeader("cookie"));
    addEvent("b");
    sync(new MockResponse().addHeader("Set-Cookie", "jg_visit=3"));
    RecordedRequest second = server.takeRequest();
    assertEquals("jg_visit=2", second.getHeader("cookie"));
    JsonObject payload = body(second);
    assertEquals("b", firstEvent(payload));
    assertEquals(11, payload.getAsJsonObject("visit").get("userId").getAsInt());
    assertNull(call("logout", null));
    addEvent("c");
    sync(new MockResponse());
    RecordedRequest third = server.takeRequest();
    // After logout, the request's cookie header is expected to be empty and the visit to have no
    // userId.
    assertEquals("", third.getHeader("cookie"));
    assertFalse(body(third).getAsJsonObject("visit").has("userId"));
  }

  @Test
  public void failedSyncsWaitLongerEachTimeAndDropTheBatchPastTheRetryLimit() throws Exception {
    init(5, true);
    // Overrides the delay of 5 given to init with 15, which is the base for the expected backoff
    // below.
    assertNull(call("setConfig", map("delay", 15, "retryLimit", 2, "flushQueue", true)));
    addEvent("lost");
    // Expected delays after repeated 500s: 30 = 2×15, then 45 = 3×15. The third failure passes
    // retryLimit 2, so the delay falls back to 15.
    assertEquals(30, sync(new MockResponse().setResponseCode(500)));
    assertEquals(45, sync(new MockResponse().setResponseCode(500)));
    assertEquals(15, sync(new MockResponse().setResponseCode(500)));
    // Each of the three failed requests carried the same "lost" event.
    for (int i = 0; i < 3; i++) assertEquals("lost", firstEvent(body(server.takeRequest())));
    addEvent("next");
    sync(new MockResponse());
    JsonObject payload = body(server.takeRequest());
    // The dropped batch is gone: the next send holds only "next".
    assertEquals(1, payload.getAsJsonArray("events").size());
    assertEquals("next", firstEvent(payload));
  }

  @Test
  public void anImmediateEventGoesOutAtOnceAndIsNotRetried() throws Exception {
    init(15, true);
    assertNull(call("setExtraProperties", map("utm_source", "mail", "utm_campaign", "winter")));
    // Makes the immediate send fail.
    server.enqueue(new MockResponse().setResponseCode(500));
    assertNull(call("addEventImmediate", map("name", "pay", "source", "cashier", "journey", "deposit", "userId", 11)));
    JsonObject payload = body(server.takeRequest(60, SECONDS));
    assertEquals("pay", firstEvent(payload));
    JsonObject visit = payload.getAsJsonObject("visit");
    assertEquals(11, visit.get("userId").getAsInt());
    assertEquals("mail", visit.get("utmSource").getAsString());
    // utm_source arrives as utmSource; utmTerm, never set, is expected as an empty string.
    assertEquals("", visit.get("utmTerm").getAsString());
    // the failed answer handled
    await(() -> ShadowLog.getLogsForTag("JG CLICK STREAM :: ").stream().anyMatch(log -> log.msg.startsWith("Event Added Immediately Failed")));
    ClickStreamAnalytics.INSTANCE.sync(context, true);
    // A sync after the failure sends nothing and schedules no work, so the failed immediate event
    // was not queued for retry.
    assertNull(server.takeRequest(1, SECONDS));
    assertTrue(work().isEmpty());
  }

  @Test
  public void stopSendsTheQueueOnceAndCancelsTheBackgroundSyncWhichDisabledSyncNeverStarts() throws Exception {
    init(15, true);
    addEvent("tap");
    assertNull(call("startAnalytics", null));
    // startAnalytics has scheduled exactly one background sync.
    assertEquals(WorkInfo.State.ENQUEUED, work().get(0).getState());
    server.enqueue(new MockResponse());
    assertNull(call("stopAnalytics", null));
    // stopAnalytics sends the queued event itself, then the scheduled work is cancelled.
    assertEquals("tap", firstEvent(body(server.takeRequest(60, SECONDS))));
    assertEquals(WorkInfo.State.CANCELLED, work().get(0).getState());
    assertNull(call("setIsEnable", false));
    assertNull(call("startAnalytics", null));
    // With sync disabled, startAnalytics adds no work: only the cancelled entry remains.
    assertEquals(1, work().size());
  }

  @Test
  public void versionsAreAnswered() {
    assertEquals("Android " + Build.VERSION.RELEASE, call("getPlatformVersion", null));
    assertEquals("1.0", call("getAppVersion", null));
  }
}
