package com.belbevel.android.payment.model.response.pmi;

import java.io.Serializable;

/**
 * The payment methods that the gateway offers for a checkout, with their banks.
 */
public class PmiResponse implements Serializable {
    private Banks banks = new Banks();
    private String merchantName;

    public Banks getBanks() {
        return banks;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public static class Banks implements Serializable {
        private CashCardsInfo cashCards;
        private EmiBanks emiBanks;
        private NeftRtgsBanks nEFTRTGS;
        private WalletBanks wallets;

        public CashCardsInfo getCashCards() {
            return cashCards;
        }

        public EmiBanks getEmiBanks() {
            return emiBanks;
        }

        public NeftRtgsBanks getNEFTRTGS() {
            return nEFTRTGS;
        }

        public WalletBanks getWallets() {
            return wallets;
        }
    }
}
