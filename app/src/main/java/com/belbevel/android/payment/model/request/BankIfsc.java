/*
 * Serializable holder for a single IFSC string that starts empty rather than null.
 */
package com.belbevel.android.payment.model.request;

import java.io.Serializable;

public class BankIfsc implements Serializable {

    private String iFSC = "";

    public String getiFSC() {
        return iFSC;
    }

    public void setiFSC(String iFSC) {
        this.iFSC = iFSC;
    }

}
