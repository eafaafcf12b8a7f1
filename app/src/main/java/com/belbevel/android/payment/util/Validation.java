package com.belbevel.android.payment.util;

import java.util.regex.Pattern;

public class Validation {
    /** A VPA: a name of letters, digits, '.', '-' or '_', then '@' and the handle of its PSP. */
    private static final Pattern VPA = Pattern.compile("[A-Za-z0-9._-]{2,256}@[A-Za-z][A-Za-z0-9]{1,64}");

    public static boolean isValidVPA(String vpa) {
        return vpa != null && VPA.matcher(vpa).matches();
    }
}
