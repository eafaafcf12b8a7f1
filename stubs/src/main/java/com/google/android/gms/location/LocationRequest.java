/*
 * Stand-in for Google Play services' LocationRequest (not had here): how often and how precisely to locate.
 */
package com.google.android.gms.location;

public class LocationRequest {
  public static final int PRIORITY_HIGH_ACCURACY = 100;

  long interval = 3600000;
  long fastestInterval = 600000;
  int priority = 102;

  public LocationRequest setInterval(long millis) {
    interval = millis;
    return this;
  }

  public LocationRequest setFastestInterval(long millis) {
    fastestInterval = millis;
    return this;
  }

  public LocationRequest setPriority(int priority) {
    this.priority = priority;
    return this;
  }
}
