/*
 * Stand-in for Google Play services' FusedLocationProviderClient (not had here): reads the device's own
 * location providers through LocationManager (GPS for high accuracy, else the network provider).
 */
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("MissingPermission")
public class FusedLocationProviderClient {
  private static final Map<LocationCallback, LocationListener> listeners = new HashMap<>();
  private final LocationManager locationManager;

  FusedLocationProviderClient(Context context) {
    locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
  }

  /** The newest location that any enabled provider knows, or null. */
  public Task<Location> getLastLocation() {
    Location last = null;
    for (String provider : locationManager.getProviders(true)) {
      Location location = locationManager.getLastKnownLocation(provider);
      if (location != null && (last == null || location.getTime() > last.getTime())) {
        last = location;
      }
    }
    return new Task<>(last, null);
  }

  /**
   * Returns nothing, where Play services returns a Task; fastestInterval is ignored, and each
   * update holds one location from a single provider.
   */
  public void requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
    LocationListener listener = location -> callback.onLocationResult(
        new LocationResult(Collections.singletonList(location)));
    removeLocationUpdates(callback);
    listeners.put(callback, listener);
    String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
        ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
    locationManager.requestLocationUpdates(provider, request.interval, 0, listener, looper);
  }

  public void removeLocationUpdates(LocationCallback callback) {
    LocationListener listener = listeners.remove(callback);
    if (listener != null) {
      locationManager.removeUpdates(listener);
    }
  }
}
