/*
 * Creates a fixed list of pods and forwards every Flutter engine and activity lifecycle event to
 * each of them, calling the matching method of every PodPlugin shape; a pod overrides only its own
 * shape's methods, so the rest run as empty defaults. The attached activity binding is the shared
 * state: it is set on attach and cleared on detach, and it gates the activity start and stop
 * events, which arrive through application lifecycle callbacks registered only while an activity
 * is attached.
 */
package com.obledex.pods;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import java.util.ArrayList;
import java.util.List;

/**
 * The pods' host: creates each pod and attaches it to the engine and the activity through the methods of
 * every PodPlugin shape. Activity start and stop reach the pods while the activity is attached.
 */
public class PodsPlugin implements FlutterPlugin, ActivityAware, Application.ActivityLifecycleCallbacks {
    /**
     * The order of the adds is the order in which each pod receives every callback.
     */
    private final List<PodPlugin> pods = new ArrayList<>();
    /**
     * Non-null only between attach and detach; onDetachedFromActivity treats null as already
     * detached.
     */
    private ActivityPluginBinding activityBinding;

    public PodsPlugin() {
        // One line per pod: pods.add(new ...Plugin());
        pods.add(new com.obledex.pods.razorpay.RazorpayPlugin());
        pods.add(new com.obledex.pods.techpro.TechProPlugin());
        pods.add(new com.obledex.pods.dortarix.DortarixPlugin());
        pods.add(new com.obledex.pods.paytm.PaytmPlugin());
        pods.add(new com.obledex.pods.haptik.HaptikFlutterPlugin());
        pods.add(new com.obledex.pods.geolocation.GeolocationPlugin());
        pods.add(new com.obledex.pods.branch.BranchPlugin());
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        for (PodPlugin pod : pods) {
            pod.onAttachedToEngine(binding.getBinaryMessenger(), binding.getApplicationContext());
            pod.registerChannels(binding.getBinaryMessenger(), binding.getApplicationContext());
            pod.register(binding.getBinaryMessenger(), binding.getApplicationContext());
            pod.attach(binding.getBinaryMessenger(), binding.getApplicationContext());
        }
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        for (PodPlugin pod : pods) {
            pod.onDetachedFromEngine();
            pod.dispose();
        }
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        activityBinding = binding;
        Activity activity = binding.getActivity();
        for (PodPlugin pod : pods) {
            pod.setActivity(activity);
            pod.onAttachedToActivity(binding);
            pod.attachToActivity(binding);
            pod.attachActivity(activity);
            pod.onActivityBound(binding);
        }
        // Registered after the pods have the activity; the callbacks come from the whole
        // application, so they report every activity, hence the filter in onActivityStarted and
        // onActivityStopped.
        activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // Handled as a full detach, so the pods release the activity and the callbacks are
        // unregistered before the reattach.
        onDetachedFromActivity();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        // Runs the full attach first and then the reattach hooks, so a pod of shape B or C gets
        // both its attach call and its reattach call.
        onAttachedToActivity(binding);
        for (PodPlugin pod : pods) {
            pod.reattachToActivity(binding);
            pod.onReattachedToActivityForConfigChanges(binding);
        }
    }

    @Override
    public void onDetachedFromActivity() {
        // Returns early when no activity is attached, so a repeated detach neither unregisters
        // twice nor calls the pods again.
        if (activityBinding == null) {
            return;
        }
        Activity activity = activityBinding.getActivity();
        activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        for (PodPlugin pod : pods) {
            pod.onDetachedFromActivity(activityBinding);
            pod.onDetachedFromActivity();
            pod.releaseActivity(activity);
            pod.onActivityDetached(activity);
            pod.onActivityUnbound(activityBinding);
        }
        activityBinding = null;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Only the attached activity is passed on; start events of other activities in the
        // application are ignored.
        if (activityBinding != null && activity == activityBinding.getActivity()) {
            for (PodPlugin pod : pods) {
                pod.onActivityStarted(activity);
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (activityBinding != null && activity == activityBinding.getActivity()) {
            for (PodPlugin pod : pods) {
                pod.onActivityStopped(activity);
            }
        }
    }

    /**
     * These lifecycle events are not forwarded; only start and stop reach the pods.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
