package com.belbevel.android.payment.model.response.pmi;

import java.io.Serializable;

/**
 * A bank (or a section header, with an empty code) of a payment method.
 */
public class BankEntry implements Serializable {
    private String bankName = "", bankCode = "";

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getBankCode() {
        return bankCode;
    }

    public void setBankCode(String bankCode) {
        this.bankCode = bankCode;
    }
}
