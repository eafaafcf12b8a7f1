package in.dortarix.godel.analytics;

import in.dortarix.godel.core.ConfigService;
import in.dortarix.godel.core.Constants;
import in.dortarix.godel.util.DortarixLogger;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The payment browser's analytics: each tracked event goes to the log (tag GodelTracker) as one JSON line,
 * together with the session's tracking parameters.
 */
public class GodelTracker {
    public static final String SUCCESS = "SUCCESS";
    public static final String FAILURE = "FAILURE";
    public static final String CANCELLED = "CANCELLED";

    private static final String LOG_TAG = "GodelTracker";
    private static GodelTracker instance;

    private final Map<String, String> trackingParams = new LinkedHashMap<>();
    private String uberScriptHash;

    public static synchronized GodelTracker getInstance() {
        if (instance == null) {
            instance = new GodelTracker();
        }
        return instance;
    }

    /** The session's parameters (device, merchant, order), carried by every event. */
    public Map<String, String> getTrackingParams() {
        return trackingParams;
    }

    /**
     * Black-listed labels are never tracked; above the level LEVEL_EVERYTHING only white-listed labels are (both
     * lists and the level come from the config).
     */
    public void trackEvent(Event event) {
        ConfigService config = ConfigService.getInstance();
        if (listed(config.getBlackListedLogs(), event)
                || config.getCurrentLogLevel() > Constants.LogLevel.LEVEL_EVERYTHING && !listed(config.getWhiteListedLogs(), event)) {
            return;
        }
        Map<String, String> line = new LinkedHashMap<>(trackingParams);
        line.putAll(event.toMap());
        DortarixLogger.logInfo(LOG_TAG, new JSONObject(line).toString());
    }

    private static boolean listed(JSONArray logs, Event event) {
        for (int i = 0; i < logs.length(); i++) {
            JSONObject log = logs.optJSONObject(i);
            if (log != null && log.optString("label").equals(event.toMap().get("label"))) {
                return true;
            }
        }
        return false;
    }

    public void trackPaymentStatus(String transactionId, String status) {
        trackEvent(new Event().setCategory(Event.Category.GODEL).setAction(Event.Action.INFO)
                .setLabel("payment_status").setValue(transactionId + ":" + status));
    }

    public void trackMessage(String message) {
        trackMessage("message", message);
    }

    /** The hash of the first uber script injected in this process, or null. */
    public String getUberScriptHash() {
        return uberScriptHash;
    }

    public void setUberScriptHash(String uberScriptHash) {
        this.uberScriptHash = uberScriptHash;
    }

    /** Tracks a plain message under a label. */
    public void trackMessage(String label, String message) {
        trackEvent(new Event().setCategory(Event.Category.GODEL).setAction(Event.Action.INFO).setLabel(label).setValue(message));
    }

    /** Tracks whether the session's OTP was received. */
    public void trackOtpReceived(boolean otpReceived) {
        trackMessage("otp_received", String.valueOf(otpReceived));
    }
}
