/*
 * Reports fine location permission as a PermissionStatus value and asks the system for it only
 * when it is plainly denied. A "denied forever" flag is stored in SharedPreferences, keyed by
 * permission name. The flag is written after each dialog result and checked again against the
 * rationale flag on every read. After a dialog, the answer arrives through
 * onRequestPermissionsResult and is given to the stored Result by resolvePending. setContext and
 * setActivity must both be called before use, since the status checks read the context and the
 * rationale checks read the activity.
 */
package com.obledex.pods.geolocation;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

/**
 * Checks and requests the fine location permission and remembers whether it was denied forever.
 */

public class LocationPermissionManager implements PluginRegistry.RequestPermissionsResultListener {

    public static String fineLocationPermission = Manifest.permission.ACCESS_FINE_LOCATION;
    /**
     * Identifies this class's own dialog results in onRequestPermissionsResult.
     */
    private final int requestCode = 109;
    private Activity activity;
    private MethodChannel.Result pendingResult;
    private Context context;

    private PermissionStatus getPermissionStatus() {
        // A granted permission is reported as always. whileInUse remains only for any other return
        // value.
        PermissionStatus fineLocationPermissionStatus = PermissionStatus.whileInUse;
        int grantResult = androidx.core.content.ContextCompat.checkSelfPermission(this.context, LocationPermissionManager.fineLocationPermission);
        switch (grantResult) {
            case PackageManager.PERMISSION_DENIED:
                // A denial becomes deniedForever only when the stored flag is set and the
                // rationale is not shown. For example, a stored true with the rationale hidden
                // gives deniedForever.
                fineLocationPermissionStatus = this.isDeniedForever() ? PermissionStatus.deniedForever : PermissionStatus.denied;
                break;
            case PackageManager.PERMISSION_GRANTED:
                fineLocationPermissionStatus = PermissionStatus.always;
                break;
        }

        return fineLocationPermissionStatus;
    }

    private boolean wasDeniedForever(@NonNull Context context, @NonNull String permissionName) {
        // Returns false when nothing has been stored for this permission.
        return context.getSharedPreferences("LOCATION_PERMISSION_DENIED_FOREVER", Context.MODE_PRIVATE)
                .getBoolean(permissionName, false);
    }

    private void storeDeniedForever(@NonNull Context context, @NonNull String permissionName, boolean isDenied) {
        context
                .getSharedPreferences("LOCATION_PERMISSION_DENIED_FOREVER", Context.MODE_PRIVATE)
                .edit()
                .putBoolean(permissionName, isDenied)
                .apply();
    }

    private void resolvePending(PermissionStatus status) {
        if (this.pendingResult != null) {
            this.pendingResult.success(status.toValue());
        }
        // Cleared after answering, so the Result is answered at most once through this path.
        this.pendingResult = null;
    }

    @Override
    public boolean onRequestPermissionsResult(int id, String[] perms, int[] grantResults) {
        // Only results for this request code whose first permission is fine location are handled;
        // the method returns true for every call.
        if (id == this.requestCode && perms.length > 0) {

            if (perms[0].equals(LocationPermissionManager.fineLocationPermission)) {
                this.saveDeniedForeverState();
                this.resolvePending(this.getPermissionStatus());
            }
        }

        return true;
    }

    private void saveDeniedForeverState() {
        // Stores true whenever the system would not show a rationale, which includes the granted
        // case; getPermissionStatus reads the flag only after a denial.
        boolean isDenied = !androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this.activity, LocationPermissionManager.fineLocationPermission);
        this.storeDeniedForever(this.activity, LocationPermissionManager.fineLocationPermission, isDenied);
    }

    private boolean requestPermissionIfDenied() {
        // Without an activity no dialog is possible, so the caller answers at once with the
        // current status.
        if (this.activity == null) return false;
        // Only a plain denial opens the dialog; granted and deniedForever are answered at once.
        if (this.getPermissionStatus() == PermissionStatus.denied) {
            androidx.core.app.ActivityCompat.requestPermissions(this.activity, new String[]{LocationPermissionManager.fineLocationPermission}, this.requestCode);
            return true;
        }
        return false;
    }

    boolean isDeniedForever() {
        if (this.context == null) return false;
        // Below API 23 (M) permissions are granted at install, so there is no denied-forever
        // state.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;

        return this.checkDeniedForever();
    }

    boolean checkDeniedForever() {

        boolean wasDenied = this.wasDeniedForever(this.context, LocationPermissionManager.fineLocationPermission);
        boolean showRationale = androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this.activity, LocationPermissionManager.fineLocationPermission);
        // The stored flag counts only while no rationale would be shown. Example: stored true and
        // rationale shown gives false, and the stored flag is reset to false.
        boolean currentlyDenied = wasDenied && !showRationale;
        if (wasDenied != currentlyDenied) {
            this.storeDeniedForever(this.context, LocationPermissionManager.fineLocationPermission, false);
        }
        return currentlyDenied;
    }

    public void handleMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        switch (call.method) {
            case "requestPermission":
                this.pendingResult = result;
                // When the dialog opens, the answer is left to onRequestPermissionsResult;
                // otherwise the current status is returned now.
                if (!this.requestPermissionIfDenied()) {
                    result.success(this.getPermissionStatus().toValue());
                }
                break;
            case "checkForLocationPermission":
                result.success(this.getPermissionStatus().toValue());
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
