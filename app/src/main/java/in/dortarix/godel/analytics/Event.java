/*
 * A chainable analytics event of category, action, label and value; toMap turns it into the string
 * map that the tracker merges over its session parameters.
 */
package in.dortarix.godel.analytics;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One analytics event of the payment browser, handed to GodelTracker.trackEvent.
 */
public class Event {
    public enum Category {
        UI, GODEL, CONFIG, UBER
    }

    public enum Action {
        INFO, CLICK, FALLBACK, ASYNC
    }

    private Category category;
    private Action action;
    private String label;
    private String value;

    public Event setCategory(Category category) {
        this.category = category;
        return this;
    }

    public Event setAction(Action action) {
        this.action = action;
        return this;
    }

    public Event setLabel(String label) {
        this.label = label;
        return this;
    }

    public Event setValue(String value) {
        this.value = value;
        return this;
    }

    Map<String, String> toMap() {
        // Keeps the key order category, action, label, value.
        Map<String, String> map = new LinkedHashMap<>();
        // Enum names are lowercased with Locale.ROOT, so CLICK becomes click under any device
        // locale; an unset category or action is put as null.
        map.put("category", category == null ? null : category.name().toLowerCase(Locale.ROOT));
        map.put("action", action == null ? null : action.name().toLowerCase(Locale.ROOT));
        map.put("label", label);
        map.put("value", value);
        return map;
    }
}
