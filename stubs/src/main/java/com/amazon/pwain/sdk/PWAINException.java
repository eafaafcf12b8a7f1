/* Stand-in for the Amazon Pay (Pay With Amazon In-app) SDK: a failed payment's error code and message. */
package com.amazon.pwain.sdk;

public class PWAINException extends Exception {
  private final String errorCode;

  public PWAINException(String errorCode, String message) {
    super(message);
    this.errorCode = errorCode;
  }

  public String getErrorCode() {
    return errorCode;
  }
}
