package io.solrelio.obledex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.solrelio.obledex.firebase.MyFirebaseMessagingService;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start command (README "Starting the apps"): starts the app under Robolectric and plays the Dart side from
 * the steps in -Dstart; prints what comes back and writes the screen to -Dstart.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
  private final Set<Notification> shown = new HashSet<>();
  private int logsSeen;
  private CharSequence lastToast;

  @Test
  public void start() throws Exception {
    List<String> steps = new ArrayList<>();
    for (String step : System.getProperty("start", "").split(";")) {
      if (!step.trim().isEmpty()) steps.add(step.trim());
    }
    Context context = RuntimeEnvironment.getApplication();
    // the manifest's providers, which Robolectric does not start (WorkManager's start-up)
    Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, "io.solrelio.obledex.androidx-startup");
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClass(context, MainActivity.class);
    if (!steps.isEmpty() && steps.get(0).startsWith("launch")) {
      fill(launch, steps.remove(0).substring(6).trim());
    }
    ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, launch).setup();
    DartExecutor dart = app.get().getFlutterEngine().getDartExecutor();
    System.out.println("started " + app.get().getClass().getName());
    report();
    for (String step : steps) {
      System.out.println("> " + step);
      String[] w = step.split("\\s+", 2);
      String rest = w.length > 1 ? w[1] : "";
      String[] a = rest.split("\\s+", 3);
      switch (w[0]) {
        case "call":
          dart.invokeMethod(a[0], a[1], json(a.length > 2 ? a[2] : null), new Receiver("reply " + a[0] + "." + a[1]));
          break;
        case "listen":
          a = rest.split("\\s+", 2);
          dart.listen(a[0], json(a.length > 1 ? a[1] : null), new Receiver("event " + a[0]));
          break;
        case "cancel":
          dart.cancel(a[0], null);
          break;
        case "intent":
          app.newIntent(fill(new Intent(context, MainActivity.class), rest));
          break;
        case "push":
          Intent push = fill(new Intent("com.google.firebase.MESSAGING_EVENT"), rest);
          Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);
          break;
        case "tap":
          List<Notification> all = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
          Notification latest = all.get(all.size() - 1);
          int n = rest.isEmpty() ? 0 : Integer.parseInt(rest);
          app.newIntent(shadowOf(n == 0 ? latest.contentIntent : latest.actions[n - 1].actionIntent).getSavedIntent());
          break;
        default:
          System.out.println("unknown step: " + step);
      }
      report();
    }
    View screen = app.get().getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()),
        Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    String png = System.getProperty("start.png", "target/app-screen.png");
    try (FileOutputStream out = new FileOutputStream(png)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("screen: " + png);
  }

  /** Runs the main looper until it and the AsyncTask threads have been quiet for a while (at most 60 s). */
  public static void settle() throws InterruptedException {
    for (int quiet = 0, i = 0; quiet < 5 && i < 6000; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
      // AsyncTask's serial executor holds a task (as mActive) from its start until it is done
      boolean idle = ReflectionHelpers.getField(AsyncTask.SERIAL_EXECUTOR, "mActive") == null && shadowOf(Looper.getMainLooper()).isIdle();
      quiet = idle ? quiet + 1 : 0;
    }
  }

  private void report() throws InterruptedException {
    settle();
    Context context = RuntimeEnvironment.getApplication();
    for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
      System.out.println("started activity " + describe(started));
    }
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    for (StatusBarNotification posted : manager.getActiveNotifications()) {
      Notification n = posted.getNotification();
      if (!shown.add(n)) continue;
      List<String> actions = new ArrayList<>();
      for (int i = 0; n.actions != null && i < n.actions.length; i++) {
        actions.add(n.actions[i].title + " -> " + describe(shadowOf(n.actions[i].actionIntent).getSavedIntent()));
      }
      System.out.println("notification " + posted.getId() + " channel=" + n.getChannelId()
          + " sound=" + manager.getNotificationChannel(n.getChannelId()).getSound()
          + " title=" + n.extras.get(Notification.EXTRA_TITLE) + " text=" + n.extras.get(Notification.EXTRA_TEXT)
          + " picture=" + (n.extras.get(Notification.EXTRA_PICTURE) != null)
          + " largeIcon=" + (n.getLargeIcon() != null)
          + " tap=" + describe(shadowOf(n.contentIntent).getSavedIntent()) + " actions=" + actions);
    }
    CharSequence toast = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    if (toast != null && toast != lastToast) System.out.println("toast " + (lastToast = toast));
    List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
    List<String> tags = List.of(System.getProperty("start.logs", "CleverTap").split(","));
    for (; logsSeen < logs.size(); logsSeen++) {
      ShadowLog.LogItem item = logs.get(logsSeen);
      if (tags.contains(item.tag)) System.out.println("log " + item.tag + ": " + item.msg);
    }
  }

  private static String describe(Intent intent) {
    StringBuilder text = new StringBuilder(String.valueOf(intent.getComponent() != null
        ? intent.getComponent().getClassName() : intent.getAction()));
    if (intent.getData() != null) text.append(" data=").append(intent.getData());
    Bundle extras = intent.getExtras();
    if (extras != null) {
      for (String key : extras.keySet()) text.append(' ').append(key).append('=').append(extras.get(key));
    }
    return text.toString();
  }

  /** Plays a Dart-side receiver of replies or events: keeps what arrives (and prints it when named). */
  public static class Receiver implements MethodChannel.Result, EventChannel.EventSink {
    public final List<Object> got = new ArrayList<>();
    private final String name;

    public Receiver(String name) {
      this.name = name;
    }

    private void add(Object value) {
      got.add(value);
      if (name != null) System.out.println(name + ": " + value);
    }

    @Override public void success(Object result) { add(result); }
    @Override public void error(String code, String message, Object details) { add("error " + code + " " + message + " " + details); }
    @Override public void notImplemented() { add("notImplemented"); }
    @Override public void endOfStream() { add("end of stream"); }
  }

  /** "[URI] [JSON extras]": sets the intent's data and string extras. */
  private static Intent fill(Intent intent, String spec) throws Exception {
    if (!spec.isEmpty() && !spec.startsWith("{")) {
      String[] parts = spec.split("\\s+", 2);
      intent.setData(Uri.parse(parts[0]));
      spec = parts.length > 1 ? parts[1] : "";
    }
    if (!spec.isEmpty()) {
      for (Map.Entry<String, Object> e : ((Map<String, Object>) json(spec)).entrySet()) {
        intent.putExtra(e.getKey(), String.valueOf(e.getValue()));
      }
    }
    return intent;
  }

  /** JSON as the standard codec hands it to the platform: HashMap, ArrayList, String, Integer, ... */
  static Object json(String text) throws Exception {
    return text == null || text.trim().isEmpty() ? null : plain(new JSONTokener(text).nextValue());
  }

  private static Object plain(Object value) throws Exception {
    if (value instanceof JSONObject) {
      HashMap<String, Object> map = new HashMap<>();
      for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
        String key = keys.next();
        map.put(key, plain(((JSONObject) value).get(key)));
      }
      return map;
    }
    if (value instanceof JSONArray) {
      ArrayList<Object> list = new ArrayList<>();
      for (int i = 0; i < ((JSONArray) value).length(); i++) list.add(plain(((JSONArray) value).get(i)));
      return list;
    }
    return value == JSONObject.NULL ? null : value;
  }
}
