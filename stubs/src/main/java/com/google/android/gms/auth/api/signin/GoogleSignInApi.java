/*
 * Stand-in for Google Play services' GoogleSignInApi (not served here; a sign-in service). The sign-in intent
 * names the Play services sign-in screen; that screen's answer comes back through onActivityResult as a
 * Bundle extra "googleSignInAccount" (keys id, displayName, idToken, email); none means not signed in.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.os.Bundle;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import java.util.ArrayList;

public class GoogleSignInApi {
  public static final String EXTRA_SIGN_IN_ACCOUNT = "googleSignInAccount";

  public Intent getSignInIntent(GoogleApiClient client) {
    GoogleSignInOptions options = client.getOptions(Auth.GOOGLE_SIGN_IN_API);
    return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")
        .setClassName(client.getContext(), "com.google.android.gms.auth.api.signin.internal.SignInHubActivity")
        .putExtra("serverClientId", options.serverClientId)
        .putStringArrayListExtra("scopes", new ArrayList<>(options.scopes));
  }

  public GoogleSignInResult getSignInResultFromIntent(Intent data) {
    if (data == null) return null;
    Bundle account = data.getBundleExtra(EXTRA_SIGN_IN_ACCOUNT);
    return new GoogleSignInResult(account == null ? null : new GoogleSignInAccount(
        account.getString("id"), account.getString("displayName"), account.getString("idToken"), account.getString("email")));
  }
}
