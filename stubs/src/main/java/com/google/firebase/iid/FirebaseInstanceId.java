/*
 * Stand-in for Firebase's FirebaseInstanceId (not served here; a device/push service): the push token of
 * this app install, one random id per process.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import java.util.UUID;

public class FirebaseInstanceId {
  private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
  private final String token = UUID.randomUUID().toString();

  public static FirebaseInstanceId getInstance() {
    return INSTANCE;
  }

  public String getToken() {
    return token;
  }

  public Task<InstanceIdResult> getInstanceId() {
    return new Task<>(() -> token, null);
  }
}
