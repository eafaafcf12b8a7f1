package in.dortarix.godel.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Texts and timings of the browser's fragments, by key; a key not configured gives null or the default.
 */
public class FragmentConfig {
    private static final Map<String, String> values = new HashMap<>();

    public static void put(String key, String value) {
        values.put(key, value);
    }

    public static String get(String key) {
        return values.get(key);
    }

    public static String get(String key, String defaultValue) {
        String value = values.get(key);
        return value == null ? defaultValue : value;
    }
}
