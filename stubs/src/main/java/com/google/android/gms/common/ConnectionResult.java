/* Stand-in for Google Play services' ConnectionResult (not served here): why a GoogleApiClient failed to connect. */
package com.google.android.gms.common;

public class ConnectionResult {
  private final int errorCode;

  public ConnectionResult(int errorCode) {
    this.errorCode = errorCode;
  }

  public int getErrorCode() {
    return errorCode;
  }
}
