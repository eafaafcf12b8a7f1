package in.dortarix.godel.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The payment browser's values kept across runs (shared preferences "dortarix_godel").
 */
public class KeyValueStore {
    private final SharedPreferences preferences;

    public KeyValueStore(Context context) {
        preferences = context.getSharedPreferences("dortarix_godel", Context.MODE_PRIVATE);
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    /** The boolean stored under key, or null when absent or written more than ttl ms ago. */
    public Object getIfFresh(String key, long ttl) {
        long writtenAt = preferences.getLong(key + "_time", -1);
        if (!preferences.contains(key) || writtenAt < 0 || System.currentTimeMillis() - writtenAt > ttl) {
            return null;
        }
        return preferences.getBoolean(key, false);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    /** Stores the boolean with the time it was written (see getIfFresh). */
    public void putTimedBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).putLong(key + "_time", System.currentTimeMillis()).apply();
    }
}
