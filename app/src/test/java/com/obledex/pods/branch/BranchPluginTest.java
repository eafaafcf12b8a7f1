/*
 * Tests the Branch plugin through MainActivity, launched by a Branch link whose query carries a
 * campaign and a ~referring_link. listen subscribes to the event channel and idles the main looper
 * so the launch session reaches the stream. newIntent hands a further link to the running activity
 * and idles again. Calls go through PodsApp on the data channel, and what the plugin passes to
 * Branch is checked through the messages logged under the "Branch" tag.
 */
package com.obledex.pods.branch;

import static com.obledex.pods.PodsApp.args;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import com.obledex.pods.PodsApp;
import com.obledex.pods.utils.DeviceInfo;
import io.branch.referral.Branch;
import io.flutter.plugin.common.EventChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BranchPluginTest {
  private static final String DATA = "com.obledex.pods/branch/data";
  private static final String LINK = "https://obledex.app.link/a";
  /**
   * The launch link gives the first session campaign "diwali" and a referring link equal to LINK.
   */
  private final PodsApp pods = new PodsApp(new Intent(Intent.ACTION_VIEW,
      Uri.parse(LINK + "?campaign=diwali&~referring_link=" + LINK)));
  private final List<Object> events = new ArrayList<>();

  /** Listens to the event stream as the Dart side does; events are maps, errors "code message". */
  private void listen() {
    // Subscribes as the Dart side does, recording each session map, or "code message" for an
    // error.
    pods.app.get().getFlutterEngine().getDartExecutor().listen("com.obledex.pods/branch/event", null,
        new EventChannel.EventSink() {
          @Override
          public void success(Object event) {
            events.add(event);
          }

          @Override
          public void error(String code, String message, Object details) {
            events.add(code + " " + message);
          }

          @Override
          public void endOfStream() {}
        });
    // Runs the callbacks pending on the main looper so the launch session is delivered.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private Object call(String method, Object args) {
    PodsApp.Reply reply = pods.call(DATA, method, args);
    // An error wins over a value; an unanswered call gives null.
    return reply.error != null ? reply.error : reply.value;
  }

  private void newIntent(String link) {
    pods.app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void sessionsReachTheStreamAndTheCalls() {
    listen();
    assertEquals("diwali", ((Map<?, ?>) events.get(0)).get("campaign"));
    newIntent(LINK + "?campaign=holi");
    assertEquals("holi", ((Map<?, ?>) events.get(1)).get("campaign"));
    // Installation data stays with the launch session (diwali), while session data follows the
    // latest one (holi).
    assertEquals("diwali", ((Map<?, ?>) call("_getInstallationData", null)).get("campaign"));
    assertEquals("holi", ((Map<?, ?>) call("_getSessionData", null)).get("campaign"));
    // The latest session carried no ~referring_link, so the install link is answered as an error
    // until a session with one arrives.
    assertEquals("BRANCH_0001: Getting error while fetching install link.", call("_getInstallLink", null));
    newIntent(LINK + "?~referring_link=" + LINK);
    assertEquals(LINK, call("_getInstallLink", null));
    call("_setUserIdentity", "u1");
    call("_addEvent", args("eventName", "deposit", "eventDescription", "", "transactionId", "T9",
        "branchData", args("amount", 42)));
    call("_logout", null);
    List<String> logged = new ArrayList<>();
    // Session messages are skipped so only the calls made below, and the metadata set earlier, are
    // compared in order.
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Branch")) {
      if (!item.msg.startsWith("session")) logged.add(item.msg);
    }
    // An empty eventDescription is logged as null, and the amount 42 as the string "42".
    assertEquals(List.of("metadata drmId=" + new DeviceInfo().getUniqueId(), "metadata appType=io.solrelio.obledex",
        "metadata appVersion=1.0", "identity u1",
        "event deposit description=null transactionID=T9 {\"amount\":\"42\"}", "logout"), logged);
    assertEquals(new DeviceInfo().getUniqueId(), call("_getUniqueID", null));
    assertEquals("BRANCH_0000: Implementation not found!", call("other", null));
  }

  @Test
  public void sessionErrorReachesTheStream() {
    listen();
    // With Branch's static instance cleared, the next session is expected to fail with -118 on the
    // stream.
    ReflectionHelpers.setStaticField(Branch.class, "instance", null);
    newIntent(LINK + "?campaign=holi");
    assertEquals("-118 Branch instance is not created", events.get(1));
  }
}
