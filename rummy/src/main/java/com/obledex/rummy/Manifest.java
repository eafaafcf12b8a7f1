/*
 * Holds the name of the app's custom permission as a constant.
 */
package com.obledex.rummy;

public final class Manifest {
    public static final class permission {
        public static final String PERMISSION = "com.obledex.rummy.PERMISSION";
    }
}
