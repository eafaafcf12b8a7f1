/*
 * Stand-in for the Flutter embedding's ActivityPluginBinding (the engine is not had here): the activity that the
 * engine is attached to and the plugins' listeners, to which FlutterActivity hands its results and intents.
 */
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import android.content.Intent;
import io.flutter.plugin.common.PluginRegistry;
import java.util.ArrayList;
import java.util.List;

public class ActivityPluginBinding {
  private final Activity activity;
  /**
   * Listeners are kept in lists, so one added twice is called twice, while Flutter keeps them in
   * sets; this stub also has no way to remove a result listener.
   */
  private final List<PluginRegistry.ActivityResultListener> resultListeners = new ArrayList<>();
  private final List<PluginRegistry.NewIntentListener> intentListeners = new ArrayList<>();
  private final List<PluginRegistry.RequestPermissionsResultListener> permissionListeners = new ArrayList<>();

  public ActivityPluginBinding(Activity activity) {
    this.activity = activity;
  }

  public Activity getActivity() {
    return activity;
  }

  public void addActivityResultListener(PluginRegistry.ActivityResultListener listener) {
    resultListeners.add(listener);
  }

  public void addOnNewIntentListener(PluginRegistry.NewIntentListener listener) {
    intentListeners.add(listener);
  }

  public void removeOnNewIntentListener(PluginRegistry.NewIntentListener listener) {
    intentListeners.remove(listener);
  }

  public void addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener) {
    permissionListeners.add(listener);
  }

  public void removeRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener) {
    permissionListeners.remove(listener);
  }

  /** Hands a result to every listener; true when one took it. */
  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    boolean handled = false;
    for (PluginRegistry.ActivityResultListener listener : new ArrayList<>(resultListeners)) {
      handled = listener.onActivityResult(requestCode, resultCode, data) || handled;
    }
    return handled;
  }

  public void onNewIntent(Intent intent) {
    for (PluginRegistry.NewIntentListener listener : new ArrayList<>(intentListeners)) {
      listener.onNewIntent(intent);
    }
  }

  public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    boolean handled = false;
    for (PluginRegistry.RequestPermissionsResultListener listener : new ArrayList<>(permissionListeners)) {
      handled = listener.onRequestPermissionsResult(requestCode, permissions, grantResults) || handled;
    }
    return handled;
  }
}
