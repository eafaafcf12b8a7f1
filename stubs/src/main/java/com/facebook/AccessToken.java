/* Stand-in for the Facebook SDK's AccessToken (not served here). */
package com.facebook;

/**
 * Holds a token and user id; setCurrentAccessToken only keeps it in a static field, unlike the
 * SDK, which also caches and broadcasts it.
 */
public class AccessToken {
  private static AccessToken current;
  private final String token;
  private final String userId;

  public AccessToken(String token, String userId) {
    this.token = token;
    this.userId = userId;
  }

  public static void setCurrentAccessToken(AccessToken accessToken) {
    current = accessToken;
  }

  public String getToken() {
    return token;
  }

  public String getUserId() {
    return userId;
  }
}
