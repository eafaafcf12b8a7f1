/*
 * Stand-in for Google Play services' LocationSettingsRequest (not had here): the location requests whose
 * settings a check would look at.
 */
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public final class LocationSettingsRequest {
  public static final class Builder {
    private final List<LocationRequest> requests = new ArrayList<>();

    public Builder addLocationRequest(LocationRequest request) {
      requests.add(request);
      return this;
    }
  }
}
