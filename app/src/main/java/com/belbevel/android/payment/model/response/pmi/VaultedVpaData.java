package com.belbevel.android.payment.model.response.pmi;

import java.io.Serializable;

/** A VPA that the consumer saved: its alias (the VPA) and the id it is paid by. */
public class VaultedVpaData implements Serializable {
    private String aliasName = "", cardId = "";

    public String getAliasName() {
        return aliasName;
    }

    public String getCardId() {
        return cardId;
    }
}
