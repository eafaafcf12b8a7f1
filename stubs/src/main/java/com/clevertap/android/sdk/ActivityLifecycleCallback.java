/*
 * Stand-in for the CleverTap SDK's ActivityLifecycleCallback (an engagement service, not had here): the
 * registration that would report app launches to CleverTap; here it does nothing.
 */
package com.clevertap.android.sdk;

import android.app.Application;

public class ActivityLifecycleCallback {
  public static synchronized void register(Application application) {}
}
