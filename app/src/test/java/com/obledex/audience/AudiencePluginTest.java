/*
 * Boots a FlutterEngine with the generated plugins under Robolectric, plays Dart-side calls on the
 * data method channel and collects what the event and quest-event channels push. A MockWebServer
 * on a loopback port upgrades each request to a websocket. Each socket is queued, sends one
 * mission frame once the SDK's response processor has a subscriber, and records the text frames
 * the client sends. connect ends with init, which waits for that first frame on the quest channel,
 * so every test starts with an open socket. await alternates sleeping with advancing the main
 * looper, so work posted there, such as channel replies and events, runs.
 */
package com.obledex.audience;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.obledex.audience_sdk.AudienceSdk;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;
import io.reactivex.processors.FlowableProcessor;
import java.net.InetAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Dart side's calls on the audience channels, against a websocket server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudiencePluginTest {
  private static final String DATA = "com.obledex.pods/audience/data";
  /**
   * First frame of every socket; its data arrives on the quest channel as the string
   * {"mission":"m1"}.
   */
  private static final String MISSION = "{\"action\":\"sm-mission-status\",\"data\":{\"mission\":\"m1\"}}";
  private final MockWebServer server = new MockWebServer();
  /**
   * These collections are filled from the server's threads and read by the test thread, so each is
   * a concurrent type.
   */
  private final BlockingQueue<WebSocket> sockets = new LinkedBlockingQueue<>();
  private final BlockingQueue<String> frames = new LinkedBlockingQueue<>();
  private final List<String> paths = new CopyOnWriteArrayList<>();
  private final List<Object> events = new CopyOnWriteArrayList<>();
  private final List<Object> quests = new CopyOnWriteArrayList<>();
  private FlutterEngine engine;
  private DartExecutor dart;

  @Before
  public void connect() throws Exception {
    server.setDispatcher(new Dispatcher() {
      @Override
      public MockResponse dispatch(RecordedRequest request) {
        // Records each request path, e.g. "/ws/jwr/u1/t1" for user "u1" and token "t1".
        paths.add(request.getPath());
        // answered 200 ms late, as over a network: Scarlet 0.1.12 starts connecting before its socket's events have
        // a subscriber, and an answer within that gap (loop-back, loaded machine) is lost: the client stays connecting
        return new MockResponse().setHeadersDelay(200, TimeUnit.MILLISECONDS).withWebSocketUpgrade(new WebSocketListener() {
          @Override
          public void onOpen(WebSocket ws, Response response) {
            sockets.add(ws);
            // the plugin listens only after the SDK has connected: a frame before that is lost
            for (int i = 0; i < 1200 && !((FlowableProcessor<?>) AudienceSdk.getAudienceResponseProcessor()).hasSubscribers(); i++) {
              LockSupport.parkNanos(50_000_000);
            }
            ws.send(MISSION);
          }

          @Override
          public void onMessage(WebSocket ws, String text) {
            frames.add(text);
          }

          @Override
          public void onClosing(WebSocket ws, int code, String reason) {
            // Answers the client's close with the same code, completing the close handshake.
            ws.close(code, null);
          }
        });
      }
    });
    // Port 0 picks a free port; init reads it back through getPort.
    server.start(InetAddress.getByName("127.0.0.1"), 0);
    engine = new FlutterEngine(RuntimeEnvironment.getApplication());
    GeneratedPluginRegistrant.registerWith(engine);
    dart = engine.getDartExecutor();
    // Both event channels are listened to with null arguments, each into its own list.
    dart.listen("com.obledex.pods/audience/event", null, sink(events));
    dart.listen("com.obledex.pods/audience/quest_event", null, sink(quests));
    init();
  }

  @After
  public void disconnect() throws Exception {
    call("disconnect", null);
    engine.destroy();
    server.shutdown();
  }

  private void init() throws Exception {
    Map<String, Object> args = new HashMap<>();
    args.put("url", "ws://127.0.0.1:" + server.getPort());
    args.put("userId", "u1");
    args.put("token", "t1");
    // Counts quests before init so a second init (after disconnect) waits for its own new frame
    // rather than an old one.
    int quests0 = quests.size();
    // A successful init replies null, the same value the reply array holds before any answer.
    assertEquals(null, call("init", args)[0]);
    await(() -> quests.size() > quests0); // the server's first frame: the socket is open
  }

  @Test
  public void getDataListRepliesWithTheServersListAndPushesReachTheEventChannels() throws Exception {
    assertEquals("/ws/jwr/u1/t1", paths.get(0));
    assertEquals("{\"mission\":\"m1\"}", quests.get(0));
    // getDataList stays unanswered until the server sends "sm-inapp-list"; its data array becomes
    // the reply, as a string.
    Object[] reply = call("getDataList", null);
    // A second call is answered while the first one is still pending, so a pending list request
    // does not block the channel.
    assertEquals("not implemented", call("other", null)[0]); // another call while the list is awaited
    assertEquals("{\"action\":\"cm-inapp-list\"}", frames.poll(60, TimeUnit.SECONDS));
    sockets.peek().send("{\"action\":\"sm-inapp-list\",\"data\":[{\"trackingid\":\"a1\",\"title\":\"Hi\"}]}");
    await(() -> reply[0] != null);
    assertEquals("[{\"trackingid\":\"a1\",\"title\":\"Hi\"}]", reply[0]);
  }

  @Test
  public void acknowledgeSendsTheDeleteWithNotify() throws Exception {
    Map<String, Object> args = new HashMap<>();
    args.put("trackingId", "a1");
    assertEquals(null, call("acknowledge", args)[0]);
    assertEquals("{\"action\":\"cm-inapp-delete\",\"data\":{\"trackingid\":\"a1\",\"notify\":true}}",
        frames.poll(60, TimeUnit.SECONDS));
  }

  @Test
  public void badFramesAreDroppedAndTheStreamGoesOn() throws Exception {
    // Frames on one socket arrive in order and a2 is sent last, so once an event appears the four
    // frames before it have been handled, and exactly one event must exist.
    WebSocket ws = sockets.peek();
    ws.send("not json");
    ws.send("{\"action\":\"sm-unknown\",\"data\":{}}");
    ws.send("{\"data\":{}}");
    ws.send("{\"action\":\"sm-inapp-delete\",\"data\":{\"trackingid\":\"a1\"}}");
    ws.send("{\"action\":\"sm-inapp\",\"data\":{\"trackingid\":\"a2\"}}");
    await(() -> !events.isEmpty());
    assertEquals(1, events.size());
    assertEquals("{\"trackingid\":\"a2\"}", events.get(0));
  }

  @Test
  public void reconnectsAfterTheServerClosesAndAfterDisconnectAndInit() throws Exception {
    // Takes the first socket out of the queue, so the next poll can only return the socket opened
    // by the reconnect.
    sockets.take().close(1001, "going away");
    WebSocket again = sockets.poll(60, TimeUnit.SECONDS); // after the 2 s backoff
    assertNotNull(again);
    // Two mission frames, one from each socket, show the client is reading the new socket.
    await(() -> quests.size() == 2); // the new socket's first frame: the client reads it
    again.send("{\"action\":\"sm-inapp\",\"data\":{\"trackingid\":\"a3\"}}");
    await(() -> events.size() == 1);

    call("disconnect", null);
    init();
    call("getDataList", null);
    assertEquals("{\"action\":\"cm-inapp-list\"}", frames.poll(60, TimeUnit.SECONDS));
    // Three upgrade requests: the first connect, the reconnect after the close, and the init after
    // disconnect.
    assertEquals(3, paths.size());
  }

  /** Plays a Dart method call; element 0 of the array holds the reply once it arrives. */
  private Object[] call(String method, Object args) throws Exception {
    // A one-element array lets the anonymous Result store the reply; a null success leaves it
    // null, the same as no reply yet.
    Object[] reply = {null};
    dart.invokeMethod(DATA, method, args, new MethodChannel.Result() {
      @Override
      public void success(Object result) {
        reply[0] = result;
      }

      @Override
      public void error(String code, String message, Object details) {
        reply[0] = "error " + code;
      }

      @Override
      public void notImplemented() {
        reply[0] = "not implemented";
      }
    });
    // Runs the main-looper work the call posted, so a reply given at once is stored before the
    // array is returned.
    shadowOf(Looper.getMainLooper()).idle();
    return reply;
  }

  private static EventChannel.EventSink sink(List<Object> into) {
    return new EventChannel.EventSink() {
      @Override
      public void success(Object event) {
        // Each event is stored as received, an error as "error <code>", and end of stream adds
        // nothing.
        into.add(event);
      }

      @Override
      public void error(String code, String message, Object details) {
        into.add("error " + code);
      }

      @Override
      public void endOfStream() {}
    };
  }

  private static void await(BooleanSupplier done) throws InterruptedException {
    // Up to 1200 rounds of 50 ms sleep plus 50 ms of looper time, then the condition is asserted,
    // so a condition still false fails the test.
    for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
    assertTrue(done.getAsBoolean());
  }
}
