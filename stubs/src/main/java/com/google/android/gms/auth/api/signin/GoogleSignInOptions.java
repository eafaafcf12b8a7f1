/* Stand-in for Google Play services' GoogleSignInOptions (not served here): what the sign-in asks for. */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Scope;
import java.util.LinkedHashSet;
import java.util.Set;

public class GoogleSignInOptions {
  public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null, Set.of("openid", Scopes.PROFILE));
  final String serverClientId;
  final Set<String> scopes;

  private GoogleSignInOptions(String serverClientId, Set<String> scopes) {
    this.serverClientId = serverClientId;
    this.scopes = scopes;
  }

  public static final class Builder {
    private String serverClientId;
    private final Set<String> scopes = new LinkedHashSet<>();

    public Builder(GoogleSignInOptions options) {
      serverClientId = options.serverClientId;
      scopes.addAll(options.scopes);
    }

    /**
     * Stores the id unchecked, unlike Play services, which rejects an empty id or one differing
     * from an id already requested.
     */
    public Builder requestIdToken(String serverClientId) {
      this.serverClientId = serverClientId;
      return this;
    }

    public Builder requestScopes(Scope scope, Scope... more) {
      scopes.add(scope.getScopeUri());
      for (Scope s : more) scopes.add(s.getScopeUri());
      return this;
    }

    public Builder requestEmail() {
      scopes.add(Scopes.EMAIL);
      return this;
    }

    public GoogleSignInOptions build() {
      return new GoogleSignInOptions(serverClientId, scopes);
    }
  }
}
