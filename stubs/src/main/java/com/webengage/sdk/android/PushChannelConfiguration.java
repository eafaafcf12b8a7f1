/* Stand-in for WebEngage's PushChannelConfiguration (not served here): the notification channel of its pushes. */
package com.webengage.sdk.android;

/**
 * Each Builder setter writes into one config object, and build hands back that same instance, not
 * a copy.
 */
public class PushChannelConfiguration {
  String name, description;
  int importance, lightColor;
  boolean showBadge, vibration;

  public static class Builder {
    private final PushChannelConfiguration config = new PushChannelConfiguration();

    public Builder setNotificationChannelName(String name) {
      config.name = name;
      return this;
    }

    public Builder setNotificationChannelDescription(String description) {
      config.description = description;
      return this;
    }

    public Builder setNotificationChannelImportance(int importance) {
      config.importance = importance;
      return this;
    }

    public Builder setNotificationChannelLightColor(int color) {
      config.lightColor = color;
      return this;
    }

    public Builder setNotificationChannelShowBadge(boolean showBadge) {
      config.showBadge = showBadge;
      return this;
    }

    public Builder setNotificationChannelVibration(boolean vibration) {
      config.vibration = vibration;
      return this;
    }

    public PushChannelConfiguration build() {
      return config;
    }
  }
}
