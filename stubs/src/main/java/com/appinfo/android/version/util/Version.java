/*
 * Stand-in for the app-info library com.appinfo.android.version.util.Version (not to be had here): the app's
 * version name, read from the package manager.
 */
package com.appinfo.android.version.util;

import android.content.Context;
import android.content.pm.PackageManager;

public final class Version {
  private Version() {}

  public static String getVersion(Context context) {
    try {
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    }
  }
}
