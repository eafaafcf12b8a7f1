/*
 * Connects Flutter to the Branch SDK through two channels: a method channel for one-shot requests,
 * and an event channel that streams the outcome of each Branch session start. The one-shot
 * requests are install data, session data, referring link, identity, events, logout and device id.
 * Sessions start when the activity starts, when Dart begins listening, and on each new intent. All
 * three paths report to the same initListener, which parks the converted params or the error until
 * eventSink exists. onAttachedToEngine must run first, because it creates both channels and stores
 * the context that event logging uses. Events are posted to the main looper before reaching the
 * sink.
 */
package com.obledex.pods.branch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obledex.pods.PodPlugin;
import com.obledex.pods.utils.DeviceInfo;

import io.flutter.Log;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.BranchEvent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BranchPlugin implements MethodChannel.MethodCallHandler, EventChannel.StreamHandler, PodPlugin, PluginRegistry.NewIntentListener {

    private Context context;
    private Activity activity;
    /**
     * Supplies the unique id that is sent as Branch request metadata and is also the answer to
     * _getUniqueID.
     */
    DeviceInfo deviceInfo = new DeviceInfo();
    private String logTag="BranchPlugIn";
    /**
     * Communication channels' declaration
     */
    MethodChannel methodChannel;
    EventChannel eventChannel;
    /**
     * Set only in onListen, so it stays null until Dart subscribes; onCancel leaves it unchanged.
     */
    private EventChannel.EventSink eventSink = null;
    /**
     * Holds a failed session start until it is reported; reportError clears both this and
     * pendingData after sending.
     */
    private BranchError branchError = null;
    /**
     * Converted params of the latest successful session start, kept until sendPendingData delivers
     * them and sets this back to null.
     */
    private Map<String, Object> pendingData = null;

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        this.activity = activity;
        // Starts a session each time the activity starts, passing the launching intent's URI, or
        // null when there is no intent, and reporting to initListener.
        Branch.sessionBuilder(activity)
                .withCallback(initListener)
                .withData(activity.getIntent() != null ? activity.getIntent().getData() : null)
                .init();
    }

    @Override
    public void onDetachedFromActivity(@NonNull ActivityPluginBinding binding) {
        binding.removeOnNewIntentListener(this);
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        this.activity = binding.getActivity();
        // Lets onNewIntent see links delivered to the already running activity;
        // onDetachedFromActivity removes the listener again.
        binding.addOnNewIntentListener(this);
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {

    }

    @Override
    public void onDetachedFromEngine() {
        methodChannel.setMethodCallHandler(null);
        eventChannel.setStreamHandler(null);
    }

    @Override
    public void onAttachedToEngine(@NonNull BinaryMessenger messenger, @NonNull Context context) {

        this.context = context;

        this.methodChannel = new MethodChannel(messenger, "com.obledex.pods/branch/data");
        this.eventChannel = new EventChannel(messenger, "com.obledex.pods/branch/event");

        this.methodChannel.setMethodCallHandler(this);
        this.eventChannel.setStreamHandler(this);

        // The three metadata values are set on the auto instance built from this context, so
        // requests made through it carry them.
        Branch.enableDebugMode();
        Branch.getAutoInstance(context).setRequestMetadata("drmId", this.deviceInfo.getUniqueId());
        Branch.getAutoInstance(context).setRequestMetadata("appType", DeviceInfo.getAppType(context));
        Branch.getAutoInstance(context).setRequestMetadata("appVersion", this.deviceInfo.getAppVersion(context));

    }


    /**
     * Every branch answers the Result exactly once; unknown methods get BRANCH_0000, and failed
     * conversions get BRANCH_0001 to BRANCH_0003.
     */
    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {

        switch (call.method) {

            case "_getInstallationData": {
                // Null only when getInstallationData catches a JSONException during conversion.
                Map<String, Object> installData = this.getInstallationData();
                if (installData == null) {
                    result.error("BRANCH_0002", "Getting error while fetching installation data.", null);
                } else {
                    result.success(installData);
                }
                break;
            }
            case "_getSessionData": {
                Map<String, Object> sessionData = this.getSessionData();
                if (sessionData == null) {
                    result.error("BRANCH_0003", "Getting error while fetching session data.", null);
                } else {
                    result.success(sessionData);
                }
                break;
            }
            case "_setUserIdentity":
                // The argument is taken as a single string and passed to setIdentity unchanged.
                String uniqueID = call.arguments();
                Branch.getInstance().setIdentity(uniqueID);
                result.success(null);
                break;
            case "_getInstallLink":
                String refLink = this.getReferringLink();
                if (refLink == null) {
                    result.error("BRANCH_0001", "Getting error while fetching install link.", null);
                } else {
                    result.success(refLink);
                }
                break;
            case "_addEvent":
                String eventName;
                String eventDescription;
                String transId;
                // A missing key reads as null, and trackEvent skips a null description,
                // transaction id or branchData.
                Map<String, Object> args = call.arguments();

                HashMap<String, Object> branchData;

                eventName = (String) args.get("eventName");
                eventDescription = (String) args.get("eventDescription");
                transId = (String) args.get("transactionId");
                branchData = (HashMap<String, Object>) args.get("branchData");
                this.trackEvent(eventName, eventDescription, transId, branchData);
                // Success is reported as soon as logEvent has been called, without waiting for
                // Branch to process the event.
                result.success(null);
                break;
            case "_logout":
                Branch.getInstance().logout();
                result.success(null);
                break;
            case "_getUniqueID":
                result.success(this.deviceInfo.getUniqueId());
                break;
            default:
                result.error("BRANCH_0000", "Implementation not found!", null);
                break;
        }
    }

    /**
     * Optional fields that are null or empty are not set on the event. Every branchData value is
     * sent as its toString() text, so a value of 42 goes as "42"; a null value is not sent.
     */
    private void trackEvent(String eventName, String eventDescription, String transactionId, HashMap<String, Object> branchData) {
        BranchEvent branchEvent = new BranchEvent(eventName);
        if (eventDescription != null && !eventDescription.isEmpty()) {
            branchEvent.setDescription(eventDescription);
        }
        if (transactionId != null && !transactionId.isEmpty()) {
            branchEvent.setTransactionID(transactionId);
        }
        if(branchData != null) {
            for(Map.Entry<String, Object> entry: branchData.entrySet()) {
                if (entry.getValue() != null) {
                    branchEvent.addCustomDataProperty(entry.getKey(), entry.getValue().toString());
                }
            }
        }

        branchEvent.logEvent(this.context);

    }

    private String getReferringLink() {
        // Uses the latest session's params, so the link belongs to the current session; null when
        // the key is absent or conversion fails.
        JSONObject referringParams = Branch.getInstance().getLatestReferringParams();
        try {
            Map<String, Object> sessionData = new DeviceInfo().jsonToMap(referringParams);
            return (String) sessionData.get("~referring_link");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }


    private Map<String, Object> getInstallationData() {
        Branch branch = Branch.getInstance();
        // First referring params describe the install, while getSessionData reads the latest
        // params for the current session.
        JSONObject data = branch.getFirstReferringParams();
        DeviceInfo di = new DeviceInfo();
        try {
            return di.jsonToMap(data);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private Map<String, Object> getSessionData() {
        Branch branch = Branch.getInstance();
        JSONObject data = branch.getLatestReferringParams();
        DeviceInfo di = new DeviceInfo();
        try {
            return di.jsonToMap(data);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Order matters: waiting data wins over a stored error, and a new session starts only when
     * nothing is waiting. For example, if a session finished before Dart subscribed, its params
     * are sent and no second session begins.
     */
    @Override
    public void onListen(Object arguments, @NonNull EventChannel.EventSink events) {
        this.eventSink = events;
        if (this.pendingData != null) {
            sendPendingData();
        } else if (this.branchError != null) {
            reportError();
        } else {
            this.beginTrackingSession();
        }
    }

    @Override
    public void onCancel(Object arguments) {

    }

    /**
     * The branch_force_new_session extra makes reInit open a fresh session rather than reuse the
     * current one; with no activity it only logs.
     */
    public void beginTrackingSession() {
        if (this.activity != null) {
            this.activity.getIntent().putExtra("branch_force_new_session", true);
            Branch.sessionBuilder(this.activity)
                    .withCallback(this.initListener)
                    .withData(this.activity.getIntent() != null ? this.activity.getIntent().getData() : null)
                    .reInit();
        } else {
            Log.d(this.logTag, "No activity");
        }
    }

    /**
     * Shared by every session start. On success it keeps the converted params in pendingData. On
     * failure it keeps the error. Either one is sent now if a listener exists, otherwise when
     * onListen sets eventSink.
     */
    public Branch.BranchReferralInitListener initListener = new Branch.BranchReferralInitListener() {

        @Override
        public void onInitFinished(JSONObject referringParams, BranchError error) {
            if (error == null) {
                try {
                    DeviceInfo di = new DeviceInfo();
                    if (referringParams != null) {
                        // pendingData is replaced only for non-null params; if params are null,
                        // whatever is already held is sent.
                        pendingData = di.jsonToMap(referringParams);
                    }
                } catch (JSONException e) {
                    // A conversion failure returns here, so nothing is sent and no error is
                    // stored.
                    return;
                }

                if (eventSink != null) {
                    sendPendingData();
                }
            } else {

                // Kept so that a listener arriving later still receives the failure in onListen.
                branchError = error;

                if (eventSink != null) {
                    reportError();
                }

            }
        }
    };

    private void reportError() {
        // Flutter requires sink calls on the platform thread, so delivery is posted to the main
        // looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Checked again when the runnable runs, since an earlier posted report may
                    // already have cleared it; exceptions thrown by the sink are swallowed.
                    if (branchError != null) {
                        eventSink.error(String.valueOf(branchError.getErrorCode()), branchError.getMessage(), null);
                        pendingData = null;
                        branchError = null;
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    private void sendPendingData() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Sends pendingData as it stands when the runnable runs, not when it was posted,
                // then clears it.
                eventSink.success(pendingData);
                pendingData = null;
            }
        });
    }

    @Override
    public boolean onNewIntent(@Nullable Intent intent) {
        // The new intent replaces the activity's intent so that Branch reads the new link, and the
        // session is forced fresh. Returning false leaves the intent marked unhandled.
        if (this.activity != null) {
            intent.putExtra("branch_force_new_session", true);
            this.activity.setIntent(intent);
            Branch.sessionBuilder(this.activity).withCallback(this.initListener).reInit();
        }
        return false;
    }
}
