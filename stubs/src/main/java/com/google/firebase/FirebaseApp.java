/* Stand-in for Firebase's FirebaseApp (not served here): the default app of the process. */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
  private static FirebaseApp instance;
  private final Context context;

  private FirebaseApp(Context context) {
    this.context = context;
  }

  public static FirebaseApp initializeApp(Context context) {
    if (instance == null || instance.context != context.getApplicationContext()) {
      instance = new FirebaseApp(context.getApplicationContext());
    }
    return instance;
  }
}
