/* Stand-in for the Facebook SDK's CallbackManager (not served here): routes activity results to the SDK's callbacks by request code. */
package com.facebook;

import android.content.Intent;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

public class CallbackManager {
  private final Map<Integer, BiConsumer<Integer, Intent>> callbacks = new HashMap<>();

  public static class Factory {
    public static CallbackManager create() {
      return new CallbackManager();
    }
  }

  public void registerCallback(int requestCode, BiConsumer<Integer, Intent> callback) {
    callbacks.put(requestCode, callback);
  }

  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    BiConsumer<Integer, Intent> callback = callbacks.get(requestCode);
    if (callback == null) return false;
    callback.accept(resultCode, data);
    return true;
  }
}
