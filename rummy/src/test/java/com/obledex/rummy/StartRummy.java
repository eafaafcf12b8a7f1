/*
 * Drives MainActivity under Robolectric from the "start" system property and ends by saving a PNG
 * of the final screen. A leading run of offline and launch= steps sets the network and the launch
 * Intent before the activity is built. Each later step is split into key and value and run by
 * step(), and then report() idles the main looper and prints only what is new since the previous
 * report. report() keeps cursors and last-seen objects so each toast, log line, dialog, hint
 * request and notification prints once. The click step depends on the notifications list that
 * earlier reports filled.
 */
package com.obledex.rummy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the rummy app under Robolectric and plays the other side (README "Starting the apps"):
 * -Dstart="step; step; ..." with steps offline | launch=URI | call=method,arg,... | page=URL | url=URL |
 * window=URL | intent=URI | fb=TOKEN[,USER]|cancel | google=id,name,idToken,email|cancel | hint=NUMBER|cancel |
 * sms=TEXT | push=JSON | click | net=on|off | referrer=TEXT | wait=SECONDS; -Dpng=FILE (default target/rummy.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = StartRummy.LoadedUrls.class)
public class StartRummy {

  /** Keeps every URL loaded into a WebView (Robolectric keeps the last only). */
  @Implements(WebView.class)
  public static class LoadedUrls extends ShadowWebView {
    /**
     * Static, so it gathers loads from every WebView, the pop-up included; start() empties it
     * first and report() empties it after printing.
     */
    public static final List<String> urls = new ArrayList<>();
    /**
     * Keeps the flag from the last static setWebContentsDebuggingEnabled call instead of passing
     * it on.
     */
    public static boolean debugging;

    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean enabled) {
      debugging = enabled;
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
      // Recorded before delegating, so the parent shadow's own last-URL tracking still updates.
      urls.add(url);
      super.loadUrl(url);
    }
  }

  /**
   * A click step that starts an activity replaces this, and later steps and reports then act on
   * the new MainActivity.
   */
  private ActivityController<MainActivity> controller;
  /**
   * Counts already printed, used as cursors into ShadowToast's count and ShadowLog's list.
   */
  private int toasts, logs;
  /** The notifications in the order report() first saw them (a step posts one at most): Robolectric's are in hash order. */
  private final List<Notification> notifications = new ArrayList<>();
  /**
   * The dialog last printed, so a dialog that stays open is not printed again.
   */
  private Dialog dialog;
  /**
   * The last IntentSender request seen, compared by identity in report().
   */
  private Object hint;

  @Test
  public void start() throws Exception {
    LoadedUrls.urls.clear();
    ShadowLog.clear();
    String[] steps = System.getProperty("start", "").split(";");
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
    int i = 0;
    // Only a leading run is taken here; an offline or launch= step after any other step reaches
    // step() and prints as unknown.
    for (; i < steps.length && (steps[i].trim().equals("offline") || steps[i].trim().startsWith("launch=")); i++) {
      String s = steps[i].trim();
      if (s.equals("offline")) network(false);
      else launch.setData(Uri.parse(s.substring(7)));
    }
    // setup() runs the activity through create, start, resume and visible before the first report.
    controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
    report("start " + launch);
    for (; i < steps.length; i++) {
      String s = steps[i].trim();
      if (s.isEmpty()) continue;
      // Splits at the first '=', so a value may itself contain '=' (query strings, JSON); a step
      // without '=' gets an empty value.
      step(s.contains("=") ? s.substring(0, s.indexOf('=')) : s, s.contains("=") ? s.substring(s.indexOf('=') + 1) : "");
      report(s);
    }
    View root = controller.get().getWindow().getDecorView();
    // createBitmap rejects a zero width or height, so a view that was never laid out still gives a
    // 1x1 image.
    Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    String png = System.getProperty("png", "target/rummy.png");
    // The path is relative to the working directory, and its folder must already exist.
    try (FileOutputStream out = new FileOutputStream(png)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("screen: " + png);
  }

  private void step(String key, String value) throws Exception {
    MainActivity a = controller.get();
    // The -1 limit keeps trailing empty fields, so "call=f,a," passes two arguments, "a" and "".
    String[] v = value.split(",", -1);
    WebView web = a.mWebView;
    switch (key) {
      case "call": {
        Object bridge = shadowOf(web).getJavascriptInterface("Android");
        for (Method m : bridge.getClass().getMethods()) {
          // Matches on name and argument count only, so every public overload with that count is
          // invoked. Example: "call=setScore,5,true" against setScore(int, boolean) passes 5 and
          // true; other parameter types receive the raw String.
          if (!m.getName().equals(v[0]) || m.getParameterCount() != v.length - 1) continue;
          Object[] args = new Object[v.length - 1];
          for (int k = 0; k < args.length; k++) {
            Class<?> t = m.getParameterTypes()[k];
            args[k] = t == int.class ? Integer.valueOf(v[k + 1]) : t == boolean.class ? Boolean.valueOf(v[k + 1]) : v[k + 1];
          }
          m.invoke(bridge, args);
        }
        break;
      }
      case "page":
        // Feeds only the client's callbacks, with no favicon; the WebView itself loads nothing.
        web.getWebViewClient().onPageStarted(web, value, null);
        web.getWebViewClient().onPageFinished(web, value);
        break;
      case "url":
        // Prints true when the app's client took the URL instead of letting the WebView load it.
        System.out.println("  handled by app: " + web.getWebViewClient().shouldOverrideUrlLoading(web, value));
        break;
      case "window": {
        // The message carries a WebViewTransport, as onCreateWindow expects; the next line relies
        // on the app having set a.newWebView there.
        Message msg = Message.obtain(new android.os.Handler(Looper.getMainLooper()));
        msg.obj = web.new WebViewTransport();
        shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, msg);
        a.newWebView.loadUrl(value);
        break;
      }
      case "intent":
        // Delivered through onNewIntent and then a resume, as when the running app is opened
        // again.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(value))).resume();
        break;
      case "fb": {
        // With no comma, v[0] is the whole value as the token and the user id defaults to "1".
        Intent data = new Intent().putExtra("access_token", v[0]).putExtra("user_id", v.length > 1 ? v[1] : "1");
        result(value.equals("cancel") ? Activity.RESULT_CANCELED : Activity.RESULT_OK, value.equals("cancel") ? null : data);
        break;
      }
      case "google": {
        Bundle account = new Bundle();
        String[] names = {"id", "displayName", "idToken", "email"};
        // Fields beyond the values given stay unset and values past the fourth are ignored;
        // "google=7,Ann" sets only id and displayName. On cancel the extra holds a null account.
        for (int k = 0; k < v.length && k < 4; k++) account.putString(names[k], v[k]);
        boolean ok = !value.equals("cancel");
        result(ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent().putExtra("googleSignInAccount", ok ? account : null));
        break;
      }
      case "hint":
        // Answers request code 9002 directly, since no started-for-result Intent is consumed here.
        if (value.equals("cancel")) shadowOf(a).callOnActivityResult(9002, Activity.RESULT_CANCELED, null);
        else shadowOf(a).callOnActivityResult(9002, Activity.RESULT_OK, new Intent().putExtra(Credential.EXTRA_KEY, new Credential(value)));
        break;
      case "sms":
        a.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).setPackage(a.getPackageName()).putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, value));
        break;
      case "push":
        // Creates the service and delivers one start command (flags 0, start id 1) whose extras
        // carry the JSON.
        Robolectric.buildService(MyFirebaseMessagingService.class,
            new Intent().putExtra("source", "webengage").putExtra("message_data", value)).create().startCommand(0, 1);
        break;
      case "click": {
        // Fires the newest notification report() recorded, so one must have been seen already. If
        // this starts an activity, the controller is rebuilt on it and the old one is left as it
        // is.
        notifications.get(notifications.size() - 1).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(a.getApplication()).getNextStartedActivity();
        System.out.println("  activity: " + started);
        if (started != null) controller = Robolectric.buildActivity(MainActivity.class, started).setup();
        break;
      }
      case "net":
        // Any value other than "on" counts as off, both for the active network and for the
        // broadcast's no-connectivity extra.
        network(value.equals("on"));
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !value.equals("on")));
        break;
      case "referrer":
        a.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(a.getPackageName()).putExtra("referrer", value));
        break;
      case "wait":
        // Takes seconds as a decimal: "wait=1.5" idles 1500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (Double.parseDouble(value) * 1000)));
        break;
      default:
        System.out.println("  unknown step " + key);
    }
  }

  /** Hands back what the screen last started for result (a sign-in) returned. */
  private void result(int code, Intent data) {
    // Removes the oldest pending for-result request, so a second answer goes to the next one; it
    // needs one to be pending.
    Intent request = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
    shadowOf(controller.get()).receiveResult(request, code, data);
  }

  private void network(boolean on) {
    ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    // A null active network stands for being offline.
    shadowOf(cm).setActiveNetworkInfo(on ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(
        android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED) : null);
  }

  private void report(String step) {
    // Lets work that the step posted run before the state is read.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    System.out.println("> " + step);
    for (String url : LoadedUrls.urls) System.out.println("  webview: " + url);
    LoadedUrls.urls.clear();
    MainActivity a = controller.get();
    // Drains the started-activity queue; for a chooser, the wrapped EXTRA_INTENT is printed too.
    for (Intent it; (it = shadowOf(a.getApplication()).getNextStartedActivity()) != null; ) {
      Intent inner = it.getParcelableExtra(Intent.EXTRA_INTENT);
      System.out.println("  activity: " + it + extras(it) + (inner == null ? "" : " with " + inner + extras(inner)));
    }
    // Identity check, so only a newly created request prints the prompt.
    if (shadowOf(a).getLastIntentSenderRequest() != hint) {
      hint = shadowOf(a).getLastIntentSenderRequest();
      System.out.println("  hint picker asked (answer with hint=NUMBER|cancel)");
    }
    Dialog d = ShadowDialog.getLatestDialog();
    // A dialog prints once and only while it is showing.
    if (d != null && d != dialog && d.isShowing()) {
      dialog = d;
      TextView title = d.findViewById(androidx.appcompat.R.id.alertTitle), message = d.findViewById(android.R.id.message);
      System.out.println("  dialog: " + (title == null ? "" : title.getText()) + " / " + (message == null ? "" : message.getText()));
    }
    // Only the latest toast's text is available, so several toasts since the last report all print
    // that text.
    for (; toasts < ShadowToast.shownToastCount(); toasts++) System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
    for (Notification n : shadowOf(a.getSystemService(NotificationManager.class)).getAllNotifications()) {
      if (notifications.contains(n)) continue;
      notifications.add(n);
      System.out.println("  notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
    List<ShadowLog.LogItem> items = ShadowLog.getLogs();
    // The cursor passes every log line but prints only the two tags checked.
    for (; logs < items.size(); logs++) {
      ShadowLog.LogItem l = items.get(logs);
      if (l.tag.equals("WebEngage") || l.tag.equals("Branch")) System.out.println("  " + l.tag + ": " + l.msg);
    }
    // Both containers must be in the layout; the loader counts as shown when present at all, the
    // reload button only when visible.
    View offline = a.findViewById(R.id.offline_container), web = a.findViewById(R.id.advanced_webview_container);
    System.out.println("  screen: offline " + (offline.getVisibility() == View.VISIBLE) + ", page " + (web.getVisibility() == View.VISIBLE)
        + ", pop-up " + (a.newWebView != null && a.newWebView.getParent() != null) + ", loader " + (a.findViewById(R.id.arcView) != null) + ", reload button " + (a.findViewById(R.id.reloadbtn) != null && a.findViewById(R.id.reloadbtn).getVisibility() == View.VISIBLE));
  }

  private static String extras(Intent it) {
    // Prints the Bundle's own string form, or nothing when there are no extras.
    return it.getExtras() == null ? "" : " extras " + it.getExtras();
  }
}
