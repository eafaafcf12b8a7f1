/*
 * Answers Dart calls on the geolocation channel. The two permission methods go to
 * LocationPermissionManager, and getLocation returns one position as a latitude/longitude/accuracy
 * map. For getLocation, the Result is stored, the last known location is asked for, and
 * high-accuracy updates are started. The first fix to reach sendLocation answers and clears the
 * Result, so later fixes are dropped. onAttachedToEngine must precede onAttachedToActivity because
 * it creates permissionHelper, and the activity must be set before getLocation.
 */
package com.obledex.pods.geolocation;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.tasks.OnSuccessListener;

import com.obledex.pods.PodPlugin;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * This plugin handles Geolocation methods.
 */
public class GeolocationPlugin implements MethodChannel.MethodCallHandler, PodPlugin {
    /**
     * Update interval of 5000 ms, with updates accepted no faster than every 2000 ms.
     */
    final long intervalMs = 5000;
    final long fastestIntervalMs = 2000;
    private Activity activity;
    private MethodChannel channel;
    private LocationPermissionManager permissionHelper;
    /**
     * Holds only the most recent getLocation Result; a later call overwrites it before a fix
     * arrives.
     */
    private MethodChannel.Result pendingResult;
    private FusedLocationProviderClient locationClient;
    /**
     * Kept in a field so the callback can remove itself after its first fix.
     */
    private LocationCallback locationCallback;

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {

    }

    @Override
    public void onDetachedFromActivity(@NonNull ActivityPluginBinding binding) {
        this.unregisterPermissions(binding);
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        this.activity = binding.getActivity();
        // The helper needs the activity to request the permission and to query the rationale flag.
        this.permissionHelper.setActivity(binding.getActivity());
        // Routes permission dialog results to the helper; unregisterPermissions removes it on
        // detach.
        this.registerPermissions(binding);
    }

    @Override
    public void onDetachedFromEngine() {
        this.channel.setMethodCallHandler(null);
    }

    @Override
    public void onAttachedToEngine(@NonNull BinaryMessenger messenger, @NonNull Context context) {
        this.permissionHelper = new LocationPermissionManager();
        this.permissionHelper.setContext(context);
        channel = new MethodChannel(messenger, "com.obledex.pods/geolocation");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        switch (call.method) {
            case "checkForLocationPermission":
            case "requestPermission":
                // The helper answers both methods itself, immediately or after the dialog.
                this.permissionHelper.handleMethodCall(call, result);
                break;
            case "getLocation":
                // The result is held until a location arrives (without permission it is answered
                // with an error at once). sendLocation answers it once and then clears it.
                this.pendingResult = result;
                this.requestLocation();
                break;
            default:
                result.notImplemented();
        }

    }

    public void registerPermissions(@NonNull ActivityPluginBinding binding) {
        binding.addRequestPermissionsResultListener(this.permissionHelper);
    }

    public void unregisterPermissions(@NonNull ActivityPluginBinding binding) {
        binding.removeRequestPermissionsResultListener(this.permissionHelper);
    }

    @SuppressLint("MissingPermission")
    private void requestLocation() {

        this.locationClient = LocationServices.getFusedLocationProviderClient(this.activity);
        // Without fine location permission no request is made and the stored result is answered
        // with an error.
        int hasFineLocationPermission = androidx.core.content.ContextCompat.checkSelfPermission(this.activity, Manifest.permission.ACCESS_FINE_LOCATION);

        if (hasFineLocationPermission == PackageManager.PERMISSION_GRANTED) {
            // getLastLocation can yield null when no fix is cached; then nothing is answered here
            // and the update stream must supply the answer.
            this.locationClient.getLastLocation().addOnSuccessListener(this.activity, new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    if (location != null) {
                        sendLocation(location);
                    }
                }
            });

            // Updates are started even when the cached location answers first; a later fix then
            // finds pendingResult null and only stops the updates.
            this.requestLocationUpdates();
        } else {
            this.pendingResult.error("PERMISSION_DENIED", "Fine location permission is not granted", null);
            this.pendingResult = null;
        }
    }

    @SuppressLint("MissingPermission")
    protected void requestLocationUpdates() {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(intervalMs);
        locationRequest.setFastestInterval(fastestIntervalMs);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);

        this.locationClient = LocationServices.getFusedLocationProviderClient(this.activity);
        // Repeats the fine location check that requestLocation made, because this method is
        // protected and can be reached on its own.
        int hasFineLocationPermission = androidx.core.content.ContextCompat.checkSelfPermission(this.activity, LocationPermissionManager.fineLocationPermission);

        if (hasFineLocationPermission == PackageManager.PERMISSION_GRANTED) {
            this.locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    Location currentLocation = locationResult.getLastLocation();
                    if (currentLocation != null) {
                        // If the cached location already answered, this call does nothing, but the
                        // removal below still runs.
                        sendLocation(currentLocation);
                        // A single fix is enough, stop further updates
                        locationClient.removeLocationUpdates(locationCallback);
                    }
                }
            };

            // Looper.myLooper delivers callbacks on the calling thread's looper, which here is the
            // platform thread that runs method calls.
            this.locationClient.requestLocationUpdates(locationRequest, this.locationCallback, Looper.myLooper());
        }
    }

    private void sendLocation(Location location) {
        // Does nothing when no Result is waiting, which is how duplicate fixes are dropped.
        if (location != null && this.pendingResult != null) {
            Map<String, Object> data = new HashMap<>();
            data.put("latitude", location.getLatitude());
            data.put("longitude", location.getLongitude());
            // getAccuracy returns a float, so it is widened to double, making all three map values
            // doubles on the Dart side.
            data.put("accuracy", (double) location.getAccuracy());
            this.pendingResult.success(data);
            this.pendingResult = null;
        }
    }
}
