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

import f.b.c.a.b_2;
import f.b.c.a.c_2;
import f.b.c.a.i_2;
import f.b.c.a.j_2;
import f.b.c.a.m;

import io.branch.referral.f_2;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Forwards Branch session results to Dart. Data or an error that arrives before Dart listens is
 * held in pendingData or branchError and sent once eventSink is set.
 */
public class BranchPlugin implements j_2.c_2, c_2.d_2, PodPlugin, m {

    private Context context;
    private Activity activity;
    DeviceInfo deviceInfo = new DeviceInfo();
    private String logTag="BranchPlugIn";
    /**
     * Communication channels' declaration
     */
    j_2 methodChannel;
    c_2 eventChannel;
    private c_2.b_2 eventSink = null;
    private f_2 branchError = null;
    private Map<java.lang.String, java.lang.Object> pendingData = null;

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        this.activity = activity;
        // Runs on every activity start. Results always come back through initListener, so the
        // event stream sees them.
        io.branch.referral.c_2.F0(activity)
                .d(initListener)
                .e(activity.getIntent() != null ? activity.getIntent().getData() : null)
                .a();
    }

    @Override
    public void onDetachedFromActivity(@NonNull io.flutter.embedding.engine.i.c.c_2 binding) {
        binding.f(this);
    }

    @Override
    public void onAttachedToActivity(@NonNull io.flutter.embedding.engine.i.c.c_2 binding) {
        this.activity = binding.c0();
        binding.c(this);
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {

    }

    @Override
    public void onDetachedFromEngine() {
        // Clearing both handlers stops calls and stream events from reaching this instance after
        // the engine detaches.
        methodChannel.e(null);
        eventChannel.d(null);
    }

    @Override
    public void onAttachedToEngine(@NonNull b_2 messenger, @NonNull Context context) {

        this.context = context;

        this.methodChannel = new j_2(messenger, "com.obledex.pods/branch/data");
        this.eventChannel = new c_2(messenger, "com.obledex.pods/branch/event");

        this.methodChannel.e(this);
        this.eventChannel.d(this);

        io.branch.referral.c_2.E();
        io.branch.referral.c_2.O(context).P0("drmId", this.deviceInfo.getUniqueId());
        io.branch.referral.c_2.O(context).P0("appType", DeviceInfo.getAppType(context));
        io.branch.referral.c_2.O(context).P0("appVersion", this.deviceInfo.getAppVersion(context));

    }


    @Override
    public void v(@NonNull i_2 call, @NonNull j_2.d_2 result) {

        // Every branch answers result exactly once. Error codes are BRANCH_0000 for an unknown
        // method and BRANCH_0001 to BRANCH_0003 for a failed lookup.
        switch (call.a) {

            case "_getInstallationData": {
                java.util.Map<java.lang.String, java.lang.Object> installData = this.getInstallationData();
                // Null comes back only when the JSON conversion throws.
                if (installData == null) {
                    result.b("BRANCH_0002", "Getting error while fetching installation data.", null);
                } else {
                    result.a(installData);
                }
                break;
            }
            case "_getSessionData": {
                java.util.Map<java.lang.String, java.lang.Object> sessionData = this.getSessionData();
                if (sessionData == null) {
                    result.b("BRANCH_0003", "Getting error while fetching session data.", null);
                } else {
                    result.a(sessionData);
                }
                break;
            }
            case "_setUserIdentity":
                String uniqueID = (String) call.b();
                io.branch.referral.c_2.V().I0(uniqueID);
                result.a(null);
                break;
            case "_getInstallLink":
                String refLink = this.getReferringLink();
                // Null when the conversion throws or when the session data has no
                // "~referring_link" key.
                if (refLink == null) {
                    result.b("BRANCH_0001", "Getting error while fetching install link.", null);
                } else {
                    result.a(refLink);
                }
                break;
            case "_addEvent":
                String eventName;
                String eventDescription;
                String transId;
                // Expects a map with the keys eventName, eventDescription, transactionId and
                // branchData. Any of these may be missing, and eventName then reaches trackEvent
                // as null.
                Map<String, Object> sd = (Map<String, Object>) call.b();

                java.util.HashMap<java.lang.String, java.lang.Object> branchData;

                eventName = (String) sd.get("eventName");
                eventDescription = (String) sd.get("eventDescription");
                transId = (String) sd.get("transactionId");
                branchData = (HashMap<String, Object>) sd.get("branchData");
                this.trackEvent(eventName, eventDescription, transId, branchData);
                result.a(null);
                break;
            case "_logout":
                io.branch.referral.c_2.V().v0();
                result.a(null);
                break;
            case "_getUniqueID":
                result.a(this.deviceInfo.getUniqueId());
                break;
            default:
                result.b("BRANCH_0000", "Implementation not found!", null);
                break;
        }
    }

    /**
     * Optional fields that are null or empty are not set on the event. Every branchData value is
     * sent as its toString() text, so a value of 42 goes as "42".
     */
    private void trackEvent(String eventName, String eventDescription, String transactionId, java.util.HashMap<java.lang.String, java.lang.Object> branchData) {
        io.branch.referral.w0.c_2 branchEvent = new io.branch.referral.w0.c_2(eventName);
        if (eventDescription != null && !eventDescription.isEmpty()) {
            branchEvent.i(eventDescription);
        }
        if (transactionId != null && !transactionId.isEmpty()) {
            branchEvent.j(transactionId);
        }
        if(branchData != null) {
            for(Map.Entry<java.lang.String, java.lang.Object> entry: branchData.entrySet()) {
                branchEvent.f(entry.getKey(), entry.getValue().toString());
            }
        }

        branchEvent.h(this.context);

    }

    private String getReferringLink() {
        JSONObject referringParams = io.branch.referral.c_2.V().W();
        try {
            // The converted session data is also kept as pending data
            this.pendingData = new DeviceInfo().jsonToMap(referringParams);
            return (String) this.pendingData.get("~referring_link");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }


    private java.util.Map<java.lang.String, java.lang.Object> getInstallationData() {
        io.branch.referral.c_2 branch = io.branch.referral.c_2.V();
        JSONObject data = branch.S();
        DeviceInfo di = new DeviceInfo();
        try {
            return di.jsonToMap(data);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private java.util.Map<java.lang.String, java.lang.Object> getSessionData() {
        io.branch.referral.c_2 branch = io.branch.referral.c_2.V();
        JSONObject data = branch.W();
        DeviceInfo di = new DeviceInfo();
        try {
            return di.jsonToMap(data);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }


    @Override
    public void f(Object arguments, @NonNull c_2.b_2 events) {
        this.eventSink = events;
        // Delivery order when a listener attaches: pending data first, then a stored error, and
        // only if neither is held is a new session started.
        if (this.pendingData != null) {
            sendPendingData();
        } else if (this.branchError != null) {
            reportError();
        } else {
            this.beginTrackingSession();
        }
    }

    @Override
    public void h(Object arguments) {

    }

    public void beginTrackingSession() {
        if (this.activity != null) {
            // The extra marks the intent so Branch starts a fresh session instead of reusing the
            // current one. This lets a new listener always get data.
            this.activity.getIntent().putExtra("branch_force_new_session", true);
            io.branch.referral.c_2.F0(this.activity)
                    .d(this.initListener)
                    .e(this.activity.getIntent() != null ? this.activity.getIntent().getData() : null)
                    .c();
        } else {
            // Without an activity no session starts and the listener gets no event until the next
            // onActivityStarted or new intent.
            f.b.b_2.a(this.logTag, "No activity");
        }
    }

    /**
     * Shared by every session start. On success it keeps the converted params in pendingData. On
     * failure it keeps the error. Either one is sent now if a listener exists, otherwise when f()
     * sets eventSink.
     */
    public io.branch.referral.c_2.g_2 initListener = new io.branch.referral.c_2.g_2() {

        @Override
        public void a(JSONObject referringParams, f_2 error) {
            if (error == null) {
                try {
                    DeviceInfo di = new DeviceInfo();
                    if (referringParams != null) {
                        // Null params leave any earlier pendingData in place, and that is what
                        // gets sent.
                        pendingData = di.jsonToMap(referringParams);
                    }
                } catch (JSONException e) {
                    // A conversion failure drops this result silently: nothing is sent and no
                    // error is stored.
                    return;
                }

                if (eventSink != null) {
                    sendPendingData();
                }
            } else {

                branchError = error;

                if (eventSink != null) {
                    reportError();
                }

            }
        }
    };

    private void reportError() {
        // Posting puts the event on the main thread. branchError is read when the runnable runs,
        // not when it is posted.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (branchError != null) {
                        eventSink.b(String.valueOf(branchError.a()), branchError.b(), null);
                        // Clears both, so a later listener does not receive stale data or the same
                        // error again.
                        pendingData = null;
                        branchError = null;
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    private void sendPendingData() {
        // pendingData is read when the runnable runs. A newer result stored in between is the one
        // sent.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                eventSink.a(pendingData);
                pendingData = null;
            }
        });
    }

    @Override
    public boolean c(@Nullable Intent intent) {
        if (this.activity != null) {
            // The extra is put before the intent is stored, so the re-init started next sees the
            // forced new session.
            intent.putExtra("branch_force_new_session", true);
            this.activity.setIntent(intent);
            io.branch.referral.c_2.F0(this.activity).d(this.initListener).c();
        }
        // Returning false lets other handlers see the intent too.
        return false;
    }
}
