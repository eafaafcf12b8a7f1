/*
 * Stand-in for Google Play services' AdvertisingIdClient (a device service, not had here).
 * Without the Play services package on the device the lookup fails as the real one does; with it,
 * the id is one random UUID kept for the device.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
  static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";

  public static Info getAdvertisingIdInfo(Context context)
      throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
    try {
      context.getPackageManager().getPackageInfo(PLAY_SERVICES_PACKAGE, 0);
    } catch (PackageManager.NameNotFoundException e) {
      throw new GooglePlayServicesNotAvailableException(1);
    }
    SharedPreferences store = context.getSharedPreferences(PLAY_SERVICES_PACKAGE + ".adid", Context.MODE_PRIVATE);
    String id = store.getString("id", null);
    if (id == null) {
      id = UUID.randomUUID().toString();
      store.edit().putString("id", id).apply();
    }
    return new Info(id);
  }

  public static class Info {
    private final String id;

    Info(String id) {
      this.id = id;
    }

    public String getId() {
      return id;
    }
  }
}
