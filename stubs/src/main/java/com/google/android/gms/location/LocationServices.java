/*
 * Stand-in for Google Play services' LocationServices (not had here): hands out the fused location client,
 * which reads the device's own location providers.
 */
package com.google.android.gms.location;

import android.app.Activity;

public class LocationServices {
  public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
    return new FusedLocationProviderClient(activity);
  }
}
