/*
 * Stand-in for Google Play services' LocationCallback (not had here): receives the location updates.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {
  public void onLocationResult(LocationResult result) {}
}
