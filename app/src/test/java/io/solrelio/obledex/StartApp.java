/*
 * Reads a semicolon-separated list of steps from the start property. A leading launch step fills
 * the launch intent; every other step is run against the started MainActivity and its Dart
 * executor. After start-up and after each step, report settles the looper and AsyncTask work. It
 * then prints newly started activities, newly seen notifications, a new toast, and new log lines
 * for the tags in start.logs. The fields shown, answered, logsSeen and lastToast remember what has
 * already been handled, so each item is reported or answered once. Finally the activity's decor
 * view is drawn and written out as a PNG.
 */
package io.solrelio.obledex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.View;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.solrelio.obledex.firebase.MyFirebaseMessagingService;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start command (README "Starting the apps"): starts the app under Robolectric and plays the Dart side from
 * the steps in -Dstart; prints what comes back and writes the screen to -Dstart.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
  /** The notifications in the order report() first saw them (a step posts one at most): Robolectric's are in hash order. */
  private final List<Notification> shown = new ArrayList<>();
  /**
   * The permission request last answered by a grant or deny step, so a later step does not answer
   * the same request again.
   */
  private ShadowActivity.PermissionsRequest answered;
  /**
   * How many of ShadowLog's entries report() has already gone through.
   */
  private int logsSeen;
  /**
   * Compared by reference, not by text.
   */
  private CharSequence lastToast;

  @Test
  public void start() throws Exception {
    List<String> steps = new ArrayList<>();
    // Steps are split on ';' and trimmed, and blank ones are dropped. For example, "launch {...};
    // call a b" gives two steps.
    for (String step : System.getProperty("start", "").split(";")) {
      if (!step.trim().isEmpty()) steps.add(step.trim());
    }
    Application context = RuntimeEnvironment.getApplication();
    // the manifest's providers, which Robolectric does not start (WorkManager's start-up)
    Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, "io.solrelio.obledex.androidx-startup");
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClass(context, MainActivity.class);
    if (!steps.isEmpty() && steps.get(0).startsWith("launch")) {
      // substring(6) drops the word launch; the rest (a URI, JSON extras, or both) goes to fill().
      fill(launch, steps.remove(0).substring(6).trim());
    }
    ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, launch).setup();
    DartExecutor dart = app.get().getFlutterEngine().getDartExecutor();
    System.out.println("started " + app.get().getClass().getName());
    // Reports what start-up alone produced, before any step runs.
    report();
    for (String step : steps) {
      System.out.println("> " + step);
      // The first word picks the step. The rest is split into at most three parts, so JSON after
      // two words stays whole: "call chan m {\"a\": 1}" gives a = [chan, m, {"a": 1}].
      String[] w = step.split("\\s+", 2);
      String rest = w.length > 1 ? w[1] : "";
      String[] a = rest.split("\\s+", 3);
      switch (w[0]) {
        case "call":
          // Arguments go through json(), so the app receives maps and lists. The reply is printed
          // as "reply chan.m: ...".
          dart.invokeMethod(a[0], a[1], json(a.length > 2 ? a[2] : null), new Receiver("reply " + a[0] + "." + a[1]));
          break;
        case "listen":
          // For listen, the rest is split in two only: a channel name and an optional JSON
          // argument.
          a = rest.split("\\s+", 2);
          dart.listen(a[0], json(a.length > 1 ? a[1] : null), new Receiver("event " + a[0]));
          break;
        case "cancel":
          dart.cancel(a[0], null);
          break;
        case "intent":
          // The rest is a URI, JSON extras, or both, delivered to the running activity through
          // onNewIntent.
          app.newIntent(fill(new Intent(context, MainActivity.class), rest));
          break;
        case "push":
          // Builds a Firebase messaging-event intent with the given string extras and starts the
          // app's messaging service with it.
          Intent push = fill(new Intent("com.google.firebase.MESSAGING_EVENT"), rest);
          Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);
          break;
        case "tap":
          // Acts on the newest notification report() has seen, and fails if none has been seen. No
          // number or 0 opens its content intent; n opens its n-th action, counted from 1.
          Notification latest = shown.get(shown.size() - 1);
          int n = rest.isEmpty() ? 0 : Integer.parseInt(rest);
          app.newIntent(shadowOf(n == 0 ? latest.contentIntent : latest.actions[n - 1].actionIntent).getSavedIntent());
          break;
        case "grant":
        case "deny":
          for (String permission : rest.split("\\s+")) {
            // A name without a dot gets the android.permission. prefix, so CAMERA becomes
            // android.permission.CAMERA.
            String name = permission.contains(".") ? permission : "android.permission." + permission;
            if (w[0].equals("grant")) shadowOf(context).grantPermissions(name);
            else shadowOf(context).denyPermissions(name);
            // as Android 11+: the app may ask again after a first denial, not after a second
            shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(name,
                w[0].equals("deny") && !app.get().shouldShowRequestPermissionRationale(name));
          }
          // If the app made a new request, it is answered once, with each permission's grant state
          // as it stands after this step.
          ShadowActivity.PermissionsRequest asked = shadowOf(app.get()).getLastRequestedPermission();
          if (asked != null && asked != answered) {
            int[] results = new int[asked.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) results[i] = context.checkSelfPermission(asked.requestedPermissions[i]);
            app.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
          }
          answered = asked;
          break;
        case "location":
          // Latitude, longitude and an optional accuracy in metres, delivered as a GPS fix.
          Location fix = new Location(LocationManager.GPS_PROVIDER);
          fix.setLatitude(Double.parseDouble(a[0]));
          fix.setLongitude(Double.parseDouble(a[1]));
          if (a.length > 2) fix.setAccuracy(Float.parseFloat(a[2]));
          shadowOf(context.getSystemService(LocationManager.class)).simulateLocation(fix);
          break;
        case "install":
          PackageInfo installed = new PackageInfo();
          installed.packageName = a[0];
          // The second word is a version name unless it is the word upi.
          if (a.length > 1 && !a[1].equals("upi")) installed.versionName = a[1];
          shadowOf(context.getPackageManager()).installPackage(installed);
          // A trailing " upi" also registers the package as a UPI app through the payment tests'
          // helper.
          if (rest.endsWith(" upi")) com.belbevel.android.payment.UpiScreenTest.installUpiApp(a[0]);
          break;
        case "run":
          run(app.get());
          break;
        case "wait":
          // Sleeps in real time for the given seconds, so 1.5 means 1500 ms. The paused looper
          // clock is not moved by this.
          Thread.sleep((long) (Double.parseDouble(rest) * 1000));
          break;
        default:
          // Unknown steps are printed and skipped; report() still runs after them.
          System.out.println("unknown step: " + step);
      }
      report();
    }
    View screen = app.get().getWindow().getDecorView();
    // createBitmap rejects zero dimensions, so a view that has not been laid out still gets a 1x1
    // bitmap.
    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()),
        Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    String png = System.getProperty("start.png", "target/app-screen.png");
    try (FileOutputStream out = new FileOutputStream(png)) {
      // PNG is lossless, so the quality argument of 100 has no effect on the output.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("screen: " + png);
  }

  /**
   * Runs the main looper until it and the AsyncTask threads have been quiet for a while (at most 60 s). The paused
   * clock moves on to what is posted up to 500 ms ahead (hand-offs such as the audience plugin's 20 ms
   * postDelayed), not to the 1 s ticks of countdowns nor to longer polls and timeouts.
   */
  public static void settle() throws InterruptedException {
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    // The limit is fixed when settle starts: tasks due within 500 ms of the call run, and later
    // ones stay pending however long the loop lasts.
    long ahead = SystemClock.uptimeMillis() + 500;
    // Ends after five quiet rounds in a row, or after 6000 rounds of about 10 ms (roughly 60 s).
    for (int quiet = 0, i = 0; quiet < 5 && i < 6000; i++) {
      main.idle();
      long next = main.getNextScheduledTaskTime().toMillis();
      boolean soon = next > 0 && next <= ahead;
      // Moves the clock to the next task only if it falls within the limit. A task posted 300 ms
      // ahead runs; a 1 s countdown tick does not.
      if (soon) main.runToNextTask();
      // The real sleep gives background threads time to work between rounds. A round counts as
      // quiet only when no task was pulled forward, no AsyncTask is active and the looper is idle;
      // any other round resets the count.
      Thread.sleep(10);
      // AsyncTask's serial executor holds a task (as mActive) from its start until it is done
      quiet = !soon && ReflectionHelpers.getField(AsyncTask.SERIAL_EXECUTOR, "mActive") == null && main.isIdle() ? quiet + 1 : 0;
    }
  }

  /** Runs the activity that the app started last; when it finishes, its result goes back to the app's activity. */
  private static void run(MainActivity main) throws Exception {
    // Robolectric hands the newest first; the older ones (a permission request, say) are dropped
    ShadowActivity.IntentForResult last = shadowOf(main).getNextStartedActivityForResult();
    // Empties the queue, so a later run step only sees launches made after this one.
    while (shadowOf(main).getNextStartedActivityForResult() != null) { }
    // An intent with no component names no class to build, so it is only printed.
    if (last == null || last.intent.getComponent() == null) {
      System.out.println("no activity to run" + (last == null ? "" : ": " + describe(last.intent)));
      return;
    }
    // The component's class must be an Activity on the test classpath; asSubclass throws
    // otherwise.
    Class<? extends Activity> type = Class.forName(last.intent.getComponent().getClassName()).asSubclass(Activity.class);
    Activity screen = Robolectric.buildActivity(type, last.intent).setup().get();
    // a screen that waits for its server gets up to 5 s; one that waits for taps stays open
    for (long end = System.currentTimeMillis() + 5000; !screen.isFinishing() && System.currentTimeMillis() < end; Thread.sleep(10)) {
      // Runs only tasks that are due now, so delayed work in the screen stays pending while it is
      // being watched.
      shadowOf(Looper.getMainLooper()).idle();
    }
    // receiveResult matches the launch intent to its request, so the app's activity gets the
    // screen's result code and data.
    if (!screen.isFinishing()) System.out.println("still open: " + type.getName());
    else shadowOf(main).receiveResult(last.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
  }

  private void report() throws InterruptedException {
    // Settles first, so everything the last step set off is included.
    settle();
    Context context = RuntimeEnvironment.getApplication();
    // Each recorded start is taken off the application's queue as it is printed.
    for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
      System.out.println("started activity " + describe(started));
    }
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    for (StatusBarNotification posted : manager.getActiveNotifications()) {
      Notification n = posted.getNotification();
      // A notification is printed once, when first seen, and appended for the tap step.
      if (shown.contains(n)) continue;
      shown.add(n);
      List<String> actions = new ArrayList<>();
      for (int i = 0; n.actions != null && i < n.actions.length; i++) {
        actions.add(n.actions[i].title + " -> " + describe(shadowOf(n.actions[i].actionIntent).getSavedIntent()));
      }
      // The sound comes from the notification's channel; picture and largeIcon are printed only as
      // present or absent.
      System.out.println("notification " + posted.getId() + " channel=" + n.getChannelId()
          + " sound=" + manager.getNotificationChannel(n.getChannelId()).getSound()
          + " title=" + n.extras.get(Notification.EXTRA_TITLE) + " text=" + n.extras.get(Notification.EXTRA_TEXT)
          + " picture=" + (n.extras.get(Notification.EXTRA_PICTURE) != null)
          + " largeIcon=" + (n.getLargeIcon() != null)
          + " tap=" + describe(shadowOf(n.contentIntent).getSavedIntent()) + " actions=" + actions);
    }
    CharSequence toast = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    // Only the latest toast is checked, so if two appear between reports, only the second is
    // printed.
    if (toast != null && toast != lastToast) System.out.println("toast " + (lastToast = toast));
    List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
    // A comma-separated list of log tags to echo, with a single tag as the default.
    List<String> tags = List.of(System.getProperty("start.logs", "CleverTap").split(","));
    // logsSeen carries over between reports, so each log line is looked at once.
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
      // Each extra is appended as key=value, in the Bundle's key order.
      for (String key : extras.keySet()) text.append(' ').append(key).append('=').append(extras.get(key));
    }
    return text.toString();
  }

  /** Plays a Dart-side receiver of replies or events: keeps what arrives (and prints it when named). */
  public static class Receiver implements MethodChannel.Result, EventChannel.EventSink {
    /**
     * Every reply or event in the order it arrived, with errors and the end of a stream stored as
     * strings.
     */
    public final List<Object> got = new ArrayList<>();
    private final String name;

    public Receiver(String name) {
      // A null name means values are kept but not printed.
      this.name = name;
    }

    private void add(Object value) {
      got.add(value);
      if (name != null) System.out.println(name + ": " + value);
    }

    @Override public void success(Object result) { add(result); }
    /**
     * An error is flattened into one string, so it sits in got beside ordinary values.
     */
    @Override public void error(String code, String message, Object details) { add("error " + code + " " + message + " " + details); }
    @Override public void notImplemented() { add("notImplemented"); }
    @Override public void endOfStream() { add("end of stream"); }
  }

  /** "[URI] [JSON extras]": sets the intent's data and string extras. */
  private static Intent fill(Intent intent, String spec) throws Exception {
    // Text that does not start with "{" begins with a URI. Its first word becomes the data, and
    // anything after it is read as JSON extras.
    if (!spec.isEmpty() && !spec.startsWith("{")) {
      String[] parts = spec.split("\\s+", 2);
      intent.setData(Uri.parse(parts[0]));
      spec = parts.length > 1 ? parts[1] : "";
    }
    if (!spec.isEmpty()) {
      for (Map.Entry<String, Object> e : ((Map<String, Object>) json(spec)).entrySet()) {
        // Each value is stored as a string through String.valueOf: 7 becomes "7", and a JSON null
        // becomes "null".
        intent.putExtra(e.getKey(), String.valueOf(e.getValue()));
      }
    }
    return intent;
  }

  /** JSON as the standard codec hands it to the platform: HashMap, ArrayList, String, Integer, ... */
  static Object json(String text) throws Exception {
    // Null or blank text gives null. Otherwise one JSON value is read from the start of the text,
    // and anything after it is ignored.
    return text == null || text.trim().isEmpty() ? null : plain(new JSONTokener(text).nextValue());
  }

  private static Object plain(Object value) throws Exception {
    if (value instanceof JSONObject) {
      HashMap<String, Object> map = new HashMap<>();
      // Converted recursively, so nested objects and arrays also become maps and lists.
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
    // JSONObject.NULL becomes Java null. Strings, numbers and booleans pass through as the tokener
    // made them, so 7 becomes an Integer.
    return value == JSONObject.NULL ? null : value;
  }
}
