/*
 * Reads the UPI options nested in the makePayment arguments. In makeUpiPayment, upiPaymentType
 * decides whether packageName or vpaId is used.
 */
package com.obledex.pods.techpro;

import java.util.HashMap;

public class UpiPaymentData {
    String upiPaymentType;
    String packageName;
    String vpaId;
    String upiTimeout;

    UpiPaymentData(HashMap<String, Object> arguments) {
        this.upiPaymentType = (String) arguments.get("upiPaymetType");
        this.packageName = (String) arguments.get("packageName");
        this.vpaId = (String) arguments.get("vpaId");
        this.upiTimeout = (String) arguments.get("upiTimeout");
    }
}
