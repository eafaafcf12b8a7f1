/* Stand-in for WebEngage's WebEngageConfig (not served here). */
package com.webengage.sdk.android;

/**
 * Holds only the key and debug flag; build checks neither value.
 */
public class WebEngageConfig {
  final String webEngageKey;
  final boolean debugMode;

  private WebEngageConfig(String webEngageKey, boolean debugMode) {
    this.webEngageKey = webEngageKey;
    this.debugMode = debugMode;
  }

  public static class Builder {
    private String webEngageKey;
    private boolean debugMode;

    public Builder setWebEngageKey(String key) {
      webEngageKey = key;
      return this;
    }

    public Builder setDebugMode(boolean debug) {
      debugMode = debug;
      return this;
    }

    public WebEngageConfig build() {
      return new WebEngageConfig(webEngageKey, debugMode);
    }
  }
}
