/* Stand-in for Google Play services' Credentials (not served here; a device service). */
package com.google.android.gms.auth.api.credentials;

import android.app.Activity;

public class Credentials {
  public static CredentialsClient getClient(Activity activity) {
    return new CredentialsClient(activity);
  }
}
