/* Stand-in for the Facebook SDK's GraphResponse (not served here). */
package com.facebook;

public class GraphResponse {
  private final FacebookException error;

  GraphResponse(FacebookException error) {
    this.error = error;
  }

  public FacebookException getError() {
    return error;
  }
}
