/*
 * Stand-in for the device-info library platform.device.info.util.core.DeviceInfo (not to be had here): reads the
 * device and app facts that ClickStreamAnalytics puts in its visit from the platform.
 */
package platform.device.info.util.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

public final class DeviceInfo {
  private DeviceInfo() {}

  public static String getDeviceId(Context context) {
    return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
  }

  public static String getModel() {
    return Build.MODEL;
  }

  public static String getOsName() {
    return "Android";
  }

  public static String getOsVersion() {
    return Build.VERSION.RELEASE;
  }

  public static String getManufacturer() {
    return Build.MANUFACTURER;
  }

  /** The app's version name (its caller reads it as a number, e.g. "1.0"). */
  public static String getAppVersion(Context context) {
    try {
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }
}
