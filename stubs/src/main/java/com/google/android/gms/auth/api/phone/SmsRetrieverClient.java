/* Stand-in for Google Play services' SmsRetrieverClient (not served here; a device service): starts listening. */
package com.google.android.gms.auth.api.phone;

import com.google.android.gms.tasks.Task;

public class SmsRetrieverClient {
  public Task<Void> startSmsRetriever() {
    return new Task<>(null, null);
  }
}
