package in.dortarix.godel.util;

import java.util.List;

import org.json.JSONArray;

/**
 * JSON for the on-screen display's data.
 */
public class JsonHelperOsd {

    /** The strings as a JSON array; a null list gives an empty one. */
    public static JSONArray toJSON(List<String> list) {
        return new JSONArray(list);
    }
}
