package com.obledex.pods.geolocation;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.d_2;
import com.google.android.gms.location.f_2;
import com.google.android.gms.location.g_2;
import com.google.android.gms.tasks.OnSuccessListener;

import com.obledex.pods.PodPlugin;

import f.b.c.a.b_2;
import f.b.c.a.i_2;
import f.b.c.a.j_2;

import java.util.HashMap;
import java.util.Map;

/**
 * This plugin handles Geolocation methods.
 */
public class GeolocationPlugin implements j_2.c_2, PodPlugin {
    /**
     * Updates are requested every 5000 ms and accepted no faster than every 2000 ms.
     */
    final long intervalMs = 5000;
    final long fastestIntervalMs = 2000;
    private Activity activity;
    private j_2 channel;
    private LocationPermissionManager permissionHelper;
    private j_2.d_2 pendingResult;
    private com.google.android.gms.location.b_2 locationClient;
    private d_2 locationCallback;

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {

    }

    @Override
    public void onDetachedFromActivity(@NonNull io.flutter.embedding.engine.i.c.c_2 binding) {
        this.registerPermissions(binding);
    }

    @Override
    public void onAttachedToActivity(@NonNull io.flutter.embedding.engine.i.c.c_2 binding) {
        this.activity = binding.c0();
        this.permissionHelper.setActivity(binding.c0());
        this.unregisterPermissions(binding);
    }

    @Override
    public void onDetachedFromEngine() {
        this.channel.e((j_2.c_2) null);
    }

    @Override
    public void onAttachedToEngine(@NonNull b_2 messenger, @NonNull Context mContext) {
        this.permissionHelper = new LocationPermissionManager();
        this.permissionHelper.setContext(mContext);
        channel = new j_2(messenger, "com.obledex.pods/geolocation");
        channel.e(this);
    }

    @Override
    public void v(@NonNull i_2 call, @NonNull j_2.d_2 result) {
        switch (call.a) {
            case "checkForLocationPermission":
            case "requestPermission":
                this.permissionHelper.handleMethodCall(call, result);
                break;
            case "getLocation":
                // The result is held until a location arrives. sendLocation answers it once and
                // then clears it.
                this.pendingResult = result;
                this.requestLocation();
                break;
            default:
                // Unknown method names are answered as not implemented.
                result.c();
        }

    }

    public void registerPermissions(@NonNull io.flutter.embedding.engine.i.c.c_2 binding) {
        binding.e(this.permissionHelper);
    }

    public void unregisterPermissions(@NonNull io.flutter.embedding.engine.i.c.c_2 binding) {
        binding.a(this.permissionHelper);
    }

    @SuppressLint("MissingPermission")
    private void requestLocation() {

        this.locationClient = f_2.a(this.activity);
        // Without fine location permission no request is made and the stored result stays
        // unanswered here.
        int hasFineLocationPermission = androidx.core.content.a.a(this.activity, Manifest.permission.ACCESS_FINE_LOCATION);

        if (hasFineLocationPermission == PackageManager.PERMISSION_GRANTED) {
            // The last known location answers at once if one exists. Updates are still requested,
            // but they only reach Dart while pendingResult is set, so a quick cached fix wins.
            this.locationClient.x().f(this.activity, new OnSuccessListener<Location>() {
                @Override
                public void c(Location location) {
                    if (location != null) {
                        sendLocation(location);
                    }
                }
            });

            this.requestLocationUpdates();
        }
    }

    @SuppressLint("MissingPermission")
    protected void requestLocationUpdates() {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.E(intervalMs);
        locationRequest.D(fastestIntervalMs);
        locationRequest.F(LocationRequest.PRIORITY_HIGH_ACCURACY);

        g_2.a builder = new g_2.a();
        builder.a(locationRequest);

        // The client is fetched again, so this method also works when called on its own.
        this.locationClient = f_2.a(this.activity);
        int hasFineLocationPermission = androidx.core.content.a.a(this.activity, LocationPermissionManager.fineLocationPermission);

        if (hasFineLocationPermission == PackageManager.PERMISSION_GRANTED) {
            this.locationCallback = new d_2() {
                @Override
                public void b(LocationResult locationResult) {
                    Location currentLocation = locationResult.C();
                    if (currentLocation != null) {
                        sendLocation(currentLocation);
                        // A single fix is enough, stop further updates
                        locationClient.y(locationCallback);
                    }
                }
            };

            // Callbacks run on the looper of the calling thread.
            this.locationClient.z(locationRequest, this.locationCallback, Looper.myLooper());
        }
    }

    private void sendLocation(Location location) {
        if (location != null && this.pendingResult != null) {
            Map<String, Object> data = new HashMap<>();
            data.put("latitude", location.getLatitude());
            data.put("longitude", location.getLongitude());
            // Cast to double so all three values reach Dart with the same numeric type.
            data.put("accuracy", (double) location.getAccuracy());
            this.pendingResult.a(data);
            // Cleared so later fixes cannot answer the same call twice.
            this.pendingResult = null;
        }
    }
}
