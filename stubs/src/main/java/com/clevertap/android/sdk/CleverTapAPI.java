/*
 * Stand-in for the CleverTap SDK's CleverTapAPI (an engagement service, not had here): the push events that
 * the app tracks are logged under the tag "CleverTap" instead of being sent to CleverTap.
 */
package com.clevertap.android.sdk;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class CleverTapAPI {
  private static CleverTapAPI instance;

  public static synchronized CleverTapAPI getDefaultInstance(Context context) {
    if (instance == null) {
      instance = new CleverTapAPI();
    }
    return instance;
  }

  public void pushNotificationClickedEvent(Bundle extras) {
    Log.i("CleverTap", "Notification Clicked " + extras);
  }

  public void pushNotificationViewedEvent(Bundle extras) {
    Log.i("CleverTap", "Notification Viewed " + extras);
  }
}
