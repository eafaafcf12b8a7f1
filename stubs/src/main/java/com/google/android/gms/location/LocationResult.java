/*
 * Stand-in for Google Play services' LocationResult (not had here): the locations of one update.
 */
package com.google.android.gms.location;

import android.location.Location;
import java.util.List;

public final class LocationResult {
  private final List<Location> locations;

  LocationResult(List<Location> locations) {
    this.locations = locations;
  }

  /** The newest location, or null. */
  public Location getLastLocation() {
    return locations.isEmpty() ? null : locations.get(locations.size() - 1);
  }
}
