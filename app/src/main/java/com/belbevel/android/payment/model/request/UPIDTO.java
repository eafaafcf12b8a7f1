package com.belbevel.android.payment.model.request;

import java.io.Serializable;

/**
 * A UPI app: its name, bank code, package and icon (base64).
 */
public class UPIDTO implements Serializable {
    private String name, bankCode, packageName, base64;

    public String getName() {
        return name;
    }

    public String getBankCode() {
        return bankCode;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getBase64() {
        return base64;
    }
}
