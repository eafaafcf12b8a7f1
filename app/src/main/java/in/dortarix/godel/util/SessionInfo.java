package in.dortarix.godel.util;

import android.content.Context;

import java.security.SecureRandom;

/**
 * Facts of the payment browser's session and device.
 */
public class SessionInfo {
    private static SessionInfo instance;

    public static synchronized SessionInfo getInstance() {
        if (instance == null) {
            instance = new SessionInfo();
        }
        return instance;
    }

    /** This device's id: drawn at the first payment, then kept in the KeyValueStore. */
    public String getDeviceId(Context context) {
        KeyValueStore store = new KeyValueStore(context);
        long id = store.getLong("device_id", 0);
        if (id == 0) {
            id = new SecureRandom().nextLong();
            store.putLong("device_id", id);
        }
        return Long.toHexString(id);
    }

    /** Whether the uber view is off for this session. */
    public boolean isUberDisabled() {
        return false;
    }
}
