/*
 * Writes a debug message to the Android log under a tag.
 */
package com.belbevel.android.payment.util;

import android.util.Log;

public class Constant {
    public static void showOutputLog(String tag, String msg) {
        Log.d(tag, msg);
    }
}
