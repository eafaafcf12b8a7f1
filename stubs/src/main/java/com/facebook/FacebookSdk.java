/* Stand-in for the Facebook SDK's FacebookSdk (not served here; a sign-in service). */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
  private static Context applicationContext;

  public static void sdkInitialize(Context context) {
    applicationContext = context.getApplicationContext();
  }

  public static boolean isInitialized() {
    return applicationContext != null;
  }
}
