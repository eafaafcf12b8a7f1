package com.belbevel.android.payment.model.response.pmi;

import java.io.Serializable;

/**
 * A UPI handler (bank or PSP) that collect requests go through: its VPA handles (psp), or its configurations
 * when it pays through Google Pay; id "others" takes any VPA.
 */
public class UpiHandler implements Serializable {
    private String text = "", id = "", bankCode = "";
    private String[] psp;
    private UpiConfiguration[] configurations;

    public String getText() {
        return text;
    }

    public String getId() {
        return id;
    }

    public String getBankCode() {
        return bankCode;
    }

    public String[] getPsp() {
        return psp;
    }

    public UpiConfiguration[] getConfigurations() {
        return configurations;
    }
}
