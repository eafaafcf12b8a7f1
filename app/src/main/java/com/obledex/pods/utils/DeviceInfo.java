/*
 * Supplies device and app facts: a hardware-derived id, the package name and version name, and a
 * recursive conversion of a JSON object into plain maps and lists.
 */
package com.obledex.pods.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Device and app facts that the pods hand to the Dart side and to attribution. */
public class DeviceInfo {

    /** An id stable for this device, built from its hardware description. */
    public String getUniqueId() {
        String hardware = Build.BOARD + Build.BRAND + Build.DEVICE + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT;
        // nameUUIDFromBytes gives a name-based (MD5) UUID, so the same build fields always yield
        // the same id, and devices with identical fields share it.
        return UUID.nameUUIDFromBytes(hardware.getBytes()).toString();
    }

    /** The app's own package name: which of the apps is running. */
    public static String getAppType(Context context) {
        return context.getPackageName();
    }

    public String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns null when the package manager does not know the package.
            return null;
        }
    }

    public Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toValue(json.get(key)));
        }
        return map;
    }

    /**
     * Recurses so that objects become maps and arrays become lists at any depth; JSONObject.NULL
     * becomes a Java null and other values pass through, e.g. {"a":[1,null]} gives a map with a ->
     * [1, null].
     */
    private Object toValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return jsonToMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
