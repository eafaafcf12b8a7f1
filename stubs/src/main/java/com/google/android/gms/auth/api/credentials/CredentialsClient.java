/*
 * Stand-in for Google Play services' CredentialsClient (not served here; a device service). The hint picker is
 * a Play services screen: its answer comes back through onActivityResult with a Credential under
 * Credential.EXTRA_KEY (RESULT_OK), or none (cancelled).
 */
package com.google.android.gms.auth.api.credentials;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

public class CredentialsClient {
  private final Activity activity;

  CredentialsClient(Activity activity) {
    this.activity = activity;
  }

  public PendingIntent getHintPickerIntent(HintRequest request) {
    Intent picker = new Intent("com.google.android.gms.auth.api.credentials.PICKER")
        .setPackage("com.google.android.gms")
        .putExtra("phoneNumberIdentifierSupported", request.phoneNumberIdentifierSupported);
    return PendingIntent.getActivity(activity, 2000, picker, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }
}
