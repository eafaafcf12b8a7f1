/* Stand-in for Google Play services' HintRequest (not served here): what the hint picker offers. */
package com.google.android.gms.auth.api.credentials;

public class HintRequest {
  final boolean phoneNumberIdentifierSupported;

  private HintRequest(boolean phoneNumberIdentifierSupported) {
    this.phoneNumberIdentifierSupported = phoneNumberIdentifierSupported;
  }

  public static final class Builder {
    private boolean phoneNumberIdentifierSupported;

    public Builder setPhoneNumberIdentifierSupported(boolean supported) {
      phoneNumberIdentifierSupported = supported;
      return this;
    }

    public HintRequest build() {
      return new HintRequest(phoneNumberIdentifierSupported);
    }
  }
}
