package in.dortarix.godel.core;

import java.util.HashSet;
import java.util.Set;

/**
 * The payment browser's feature flags. No instance exists until one is set up (setInstance), and then a flag
 * is on only when it was enabled.
 */
public class WebLabService {
    private static WebLabService instance;

    private final Set<String> enabled = new HashSet<>();

    public static WebLabService getInstance() {
        return instance;
    }

    public static void setInstance(WebLabService service) {
        instance = service;
    }

    public void enable(String flag) {
        enabled.add(flag);
    }

    public boolean isEnabled(String flag) {
        return enabled.contains(flag);
    }
}
