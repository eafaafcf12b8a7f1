package com.belbevel.android.payment.model.request;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

/**
 * A UPI app: its name, bank code, package and icon (base64).
 */
public class UPIDTO implements Serializable {
    private String name, bankCode, packageName, base64;
    // an icon is not serializable: it stays with this process
    private transient Drawable drawable;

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

    public void setName(String name) {
        this.name = name;
    }

    public void setBankCode(String bankCode) {
        this.bankCode = bankCode;
    }

    public void setBase64(String base64) {
        this.base64 = base64;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }
}
