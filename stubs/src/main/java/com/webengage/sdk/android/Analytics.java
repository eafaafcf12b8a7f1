/* Stand-in for WebEngage's Analytics (not served here; an engagement service): the events are logged under tag "WebEngage". */
package com.webengage.sdk.android;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class Analytics {
  public void start(Activity activity) {
    Log.i(WebEngage.TAG, "start " + activity.getLocalClassName());
  }

  public void stop(Activity activity) {
    Log.i(WebEngage.TAG, "stop " + activity.getLocalClassName());
  }

  public void screenNavigated(String screenName) {
    Log.i(WebEngage.TAG, "screen " + screenName);
  }

  public void installed(Intent intent) {
    Log.i(WebEngage.TAG, "installed " + intent.getExtras());
  }
}
