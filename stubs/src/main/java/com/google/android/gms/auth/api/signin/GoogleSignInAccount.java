/* Stand-in for Google Play services' GoogleSignInAccount (not served here): the signed-in user. */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
  private final String id, displayName, idToken, email;

  GoogleSignInAccount(String id, String displayName, String idToken, String email) {
    this.id = id;
    this.displayName = displayName;
    this.idToken = idToken;
    this.email = email;
  }

  public String getId() {
    return id;
  }

  public String getDisplayName() {
    return displayName;
  }

  public String getIdToken() {
    return idToken;
  }

  public String getEmail() {
    return email;
  }
}
