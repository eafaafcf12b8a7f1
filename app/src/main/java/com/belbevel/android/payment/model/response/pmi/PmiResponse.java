/*
 * Holds the gateway's payment-method answer as a default Gson parses it, keyed by the field names.
 * Banks and the vault start built, so their getters are not null when the key is missing. Every
 * group inside Banks, and the UPI handler list, has no default and is null when the answer leaves
 * it out, so callers check each one before using it.
 */
package com.belbevel.android.payment.model.response.pmi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The payment methods that the gateway offers for a checkout, with their banks.
 */
public class PmiResponse implements Serializable {
    private Banks banks = new Banks();
    private List<UpiHandler> upiHandlers;
    private CustomerVault customerVault = new CustomerVault();
    private String merchantName = "", merchantCategoryCode = "";

    public Banks getBanks() {
        return banks;
    }

    public List<UpiHandler> getUpiHandlers() {
        return upiHandlers;
    }

    public CustomerVault getCustomerVault() {
        return customerVault;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public String getMerchantCategoryCode() {
        return merchantCategoryCode;
    }

    /** The consumer's saved VPAs. */
    public static class CustomerVault implements Serializable {
        /**
         * The count below returns 0 both for an empty vault and for a null one.
         */
        private ArrayList<VaultedVpaData> vpaVault = new ArrayList<>();

        public List<VaultedVpaData> getVpaVault() {
            return vpaVault;
        }

        public int getVpaVaultCount() {
            return vpaVault == null ? 0 : vpaVault.size();
        }
    }

    public static class Banks implements Serializable {
        /**
         * All seven groups start null; the BankGroup counts guard only the lists inside a group,
         * not the group itself.
         */
        private CashCardsInfo cashCards;
        private EmiBanks emiBanks;
        private NeftRtgsBanks nEFTRTGS;
        private WalletBanks wallets;
        /**
         * upi and upiIntent share one type but are separate keys and separate groups.
         */
        private UpiBanks upi, upiIntent;
        private UpiIntentSdkBanks upiIntentSdk;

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

        /** The banks of the UPI collect requests. */
        public UpiBanks getUpi() {
            return upi;
        }

        /** The banks of the payments through a UPI app. */
        public UpiBanks getUPIIntent() {
            return upiIntent;
        }

        public UpiIntentSdkBanks getUPIIntentSDK() {
            return upiIntentSdk;
        }
    }
}
