package com.obledex.pods;

import android.app.Activity;
import android.content.Context;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;

/**
 * One pod of the pods plugin. The pods implement it in four shapes (versions of this interface), so every
 * method has an empty default and PodsPlugin calls each shape's methods on every pod.
 */
public interface PodPlugin {
    // Shape A: Branch, Geolocation.
    default void onAttachedToEngine(BinaryMessenger messenger, Context context) {}
    default void onDetachedFromEngine() {}
    default void onAttachedToActivity(ActivityPluginBinding binding) {}
    default void onDetachedFromActivity(ActivityPluginBinding binding) {}
    default void onActivityStarted(Activity activity) {}
    default void onActivityStopped(Activity activity) {}

    // Shape B: Dortarix, Paytm, TechPro.
    default void registerChannels(BinaryMessenger messenger, Context context) {}
    default void dispose() {}
    default void setActivity(Activity activity) {}
    default void attachToActivity(ActivityPluginBinding binding) {}
    default void reattachToActivity(ActivityPluginBinding binding) {}
    default void releaseActivity(Activity activity) {}

    // Shape C: Razorpay (with onAttachedToActivity and setActivity above).
    default void register(BinaryMessenger messenger, Context context) {}
    default void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {}
    default void onActivityDetached(Activity activity) {}
    default void onDetachedFromActivity() {}

    // Shape D: Haptik (with dispose and onActivityDetached above).
    default void attach(BinaryMessenger messenger, Context context) {}
    default void attachActivity(Activity activity) {}
    default void onActivityBound(ActivityPluginBinding binding) {}
    default void onActivityUnbound(ActivityPluginBinding binding) {}
}
