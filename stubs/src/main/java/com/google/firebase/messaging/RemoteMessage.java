/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (not served here): the data of one push.
 * Keys "gcm.notification.title" and "gcm.notification.body" make its notification part.
 */
package com.google.firebase.messaging;

import android.os.Bundle;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
  private final Map<String, String> data = new HashMap<>();
  private final Notification notification;

  public RemoteMessage(Bundle bundle) {
    for (String key : bundle.keySet()) {
      Object value = bundle.get(key);
      // Only gcm.notification. keys are kept out of the data here; Firebase's getData also leaves
      // out other reserved keys, such as google. ones.
      if (value instanceof String && !key.startsWith("gcm.notification.")) {
        data.put(key, (String) value);
      }
    }
    String title = bundle.getString("gcm.notification.title");
    String body = bundle.getString("gcm.notification.body");
    notification = title == null && body == null ? null : new Notification(title, body);
  }

  public Map<String, String> getData() {
    return data;
  }

  public Notification getNotification() {
    return notification;
  }

  public static class Notification {
    private final String title;
    private final String body;

    Notification(String title, String body) {
      this.title = title;
      this.body = body;
    }

    @Override
    public String toString() {
      return "Notification{title=" + title + ", body=" + body + "}";
    }
  }
}
