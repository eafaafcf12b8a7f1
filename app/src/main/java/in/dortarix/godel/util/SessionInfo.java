package in.dortarix.godel.util;

import android.content.Context;

import in.dortarix.godel.R;
import in.dortarix.godel.core.ConfigService;

import java.security.SecureRandom;

/**
 * Facts of the payment browser's session and device.
 */
public class SessionInfo {
    private static final String GODEL_VERSION = "1.0";
    private static final String BUILD_VERSION = "1";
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

    /** Whether the config files are read from the app's assets only (no download, no downloaded copy). */
    public boolean shouldUseLocalAssets(Context context) {
        return context.getResources().getBoolean(R.bool.dortarix_use_local_assets);
    }

    /** The version of the config in use, "" before one is loaded. */
    public String getGodelRemotesVersion() {
        return ConfigService.getInstance().getConfig().optString("version");
    }

    public String getGodelVersion() {
        return GODEL_VERSION;
    }

    public String getBuildVersion() {
        return BUILD_VERSION;
    }

    /** Whether the config turns the uber view off ("uber_disabled"). */
    public boolean isUberDisabled() {
        return ConfigService.getInstance().getConfig().optBoolean("uber_disabled");
    }
}
