package com.obledex.pods;

import android.content.Intent;
import io.flutter.plugin.common.MethodChannel;
import io.solrelio.obledex.MainActivity;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import java.util.HashMap;

/** The app started with its plugins registered; calls its channels as the Dart side does. */
public class PodsApp {
  public final ActivityController<MainActivity> app;

  public PodsApp() {
    this(new Intent());
  }

  public PodsApp(Intent launch) {
    app = Robolectric.buildActivity(MainActivity.class, launch).setup();
  }

  public Reply call(String channel, String method, Object args) {
    Reply reply = new Reply();
    app.get().getFlutterEngine().getDartExecutor().invokeMethod(channel, method, args, reply);
    return reply;
  }

  /** The arguments as the standard codec hands a map to the platform: a HashMap. */
  public static HashMap<String, Object> args(Object... keysAndValues) {
    HashMap<String, Object> map = new HashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      map.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return map;
  }

  /** One reply: its value, or "code: message" of an error. */
  public static class Reply implements MethodChannel.Result {
    public boolean answered;
    public Object value;
    public String error;

    @Override
    public void success(Object result) {
      answered = true;
      value = result;
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
      answered = true;
      error = errorCode + ": " + errorMessage;
    }

    @Override
    public void notImplemented() {
      answered = true;
      error = "notImplemented";
    }
  }
}
