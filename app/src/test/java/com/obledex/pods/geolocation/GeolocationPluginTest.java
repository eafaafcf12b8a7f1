/*
 * Tests the geolocation channel through the app's activity. requestPermission is answered only
 * once the user's choice is fed back through onRequestPermissionsResult. The expected answers are
 * 0 before asking and after a denial when a rationale may be shown, 1 after a denial without one,
 * and 3 once the permission is granted. getLocation answers the first simulated GPS fix, and a
 * later call answers the same values.
 */
package com.obledex.pods.geolocation;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import com.obledex.pods.PodsApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeolocationPluginTest {
  private static final String CHANNEL = "com.obledex.pods/geolocation";
  private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
  private final PodsApp pods = new PodsApp();
  private final Application app = RuntimeEnvironment.getApplication();

  /** requestPermission, answered when the user's choice comes back (rationale: may the app ask again). */
  private Object request(int choice, boolean rationale) {
    // Set before asking, since the answer after a denial depends on whether a rationale may be
    // shown.
    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(FINE, rationale);
    PodsApp.Reply reply = pods.call(CHANNEL, "requestPermission", null);
    assertEquals(FINE, shadowOf(pods.app.get()).getLastRequestedPermission().requestedPermissions[0]);
    // Nothing is answered while the request is outstanding.
    assertFalse(reply.answered);
    // The grant must be in place before the result arrives, so the plugin's own check sees it.
    if (choice == PERMISSION_GRANTED) shadowOf(app).grantPermissions(FINE);
    // Feeds the user's choice to the activity as the system would.
    pods.app.get().onRequestPermissionsResult(109, new String[] {FINE}, new int[] {choice});
    return reply.value;
  }

  @Test
  public void permissionAnswers() {
    assertEquals(0, pods.call(CHANNEL, "checkForLocationPermission", null).value);
    assertEquals(0, request(PERMISSION_DENIED, true));
    assertEquals(1, request(PERMISSION_DENIED, false));
    // After a denial without rationale, requestPermission answers 1 at once, with no new request.
    assertEquals(1, pods.call(CHANNEL, "requestPermission", null).value);
    assertEquals(3, request(PERMISSION_GRANTED, true));
    assertEquals(3, pods.call(CHANNEL, "checkForLocationPermission", null).value);
    assertEquals("notImplemented", pods.call(CHANNEL, "other", null).error);
  }

  @Test
  public void getLocationAnswersTheFirstFix() {
    // Without the fine permission, the call fails at once with this code and message.
    assertEquals("PERMISSION_DENIED: Fine location permission is not granted", pods.call(CHANNEL, "getLocation", null).error);
    shadowOf(app).grantPermissions(FINE);
    PodsApp.Reply reply = pods.call(CHANNEL, "getLocation", null);
    // The answer waits for the first fix.
    assertFalse(reply.answered);
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(12.5);
    fix.setLongitude(77.25);
    fix.setAccuracy(8);
    fix.setTime(System.currentTimeMillis());
    shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
    shadowOf(Looper.getMainLooper()).idle();
    // The answer is a map of latitude, longitude and accuracy taken from the fix.
    assertEquals("{latitude=12.5, accuracy=8.0, longitude=77.25}", reply.value.toString());
    PodsApp.Reply cached = pods.call(CHANNEL, "getLocation", null);
    shadowOf(Looper.getMainLooper()).idle();
    // The second call answers the same values as the first.
    assertEquals(reply.value, cached.value);
  }
}
