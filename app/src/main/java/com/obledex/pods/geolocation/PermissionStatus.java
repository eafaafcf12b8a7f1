package com.obledex.pods.geolocation;

/**
 * The location permission as the Dart side knows it; toValue() is the index of its enum
 * (denied, deniedForever, whileInUse, always).
 */
public enum PermissionStatus {
    denied,
    deniedForever,
    whileInUse,
    always;

    public int toValue() {
        return ordinal();
    }
}
