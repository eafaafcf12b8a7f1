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
}
