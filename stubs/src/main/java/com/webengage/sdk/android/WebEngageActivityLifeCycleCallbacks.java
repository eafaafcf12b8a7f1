/* Stand-in for WebEngage's WebEngageActivityLifeCycleCallbacks (not served here): starts the SDK for the application. */
package com.webengage.sdk.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class WebEngageActivityLifeCycleCallbacks implements Application.ActivityLifecycleCallbacks {
  public WebEngageActivityLifeCycleCallbacks(Application application, WebEngageConfig config) {
    WebEngage.get().start(application, config);
  }

  /**
   * Every activity event is ignored, unlike the SDK, which tracks activities for its sessions.
   */
  @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
  @Override public void onActivityStarted(Activity activity) {}
  @Override public void onActivityResumed(Activity activity) {}
  @Override public void onActivityPaused(Activity activity) {}
  @Override public void onActivityStopped(Activity activity) {}
  @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
  @Override public void onActivityDestroyed(Activity activity) {}
}
