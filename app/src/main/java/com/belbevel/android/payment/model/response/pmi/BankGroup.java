package com.belbevel.android.payment.model.response.pmi;

import java.io.Serializable;
import java.util.List;

/**
 * The banks of one payment method: the top (popular) ones and the others.
 */
public class BankGroup implements Serializable {
    private List<BankEntry> topBanks, otherBanks;

    public int getTopBanksCount() {
        return topBanks == null ? 0 : topBanks.size();
    }

    public int getOtherBanksCount() {
        return otherBanks == null ? 0 : otherBanks.size();
    }

    public List<BankEntry> getTopBanks() {
        return topBanks;
    }

    public List<BankEntry> getOtherBanks() {
        return otherBanks;
    }
}
