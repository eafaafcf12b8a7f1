/*
 * Stand-in for Google Play services' SmsRetriever (not served here; a device service). Play services hands a
 * retrieved SMS to the app as the broadcast SMS_RETRIEVED_ACTION with the text under EXTRA_SMS_MESSAGE.
 */
package com.google.android.gms.auth.api.phone;

import android.app.Activity;

public final class SmsRetriever {
  public static final String SMS_RETRIEVED_ACTION = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED";
  public static final String EXTRA_SMS_MESSAGE = "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE";

  public static SmsRetrieverClient getClient(Activity activity) {
    return new SmsRetrieverClient();
  }
}
