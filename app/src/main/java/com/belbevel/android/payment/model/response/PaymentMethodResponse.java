/*
 * Holds the payment-method part of a gateway answer as a default Gson parses it, so JSON keys must
 * match the field names exactly (aCS, paymentTransaction, bankAcsParams). Every field has a
 * default, so a key missing from the answer leaves an empty string or an empty part, not null. The
 * getters hand out the stored objects themselves, not copies.
 */
package com.belbevel.android.payment.model.response;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The payment-method part of a gateway response: its error, the bank page to authenticate on (ACS) and the
 * transaction's status.
 */
public class PaymentMethodResponse implements Serializable {
    private String instrumentAliasName = "", instrumentToken = "";
    private ErrorInfo error = new ErrorInfo("", "");
    private Authentication authentication = new Authentication();
    /**
     * Parsed from the key "aCS". It holds the bank URL and the list of string maps that comes with
     * it.
     */
    private Acs aCS = new Acs();
    private Transaction paymentTransaction = new Transaction();

    public String getInstrumentAliasName() {
        return instrumentAliasName;
    }

    public String getInstrumentToken() {
        return instrumentToken;
    }

    public ErrorInfo getError() {
        return error;
    }

    public Authentication getAuthentication() {
        return authentication;
    }

    public Acs getACS() {
        return aCS;
    }

    public Transaction getPaymentTransaction() {
        return paymentTransaction;
    }

    public static class Authentication implements Serializable {
        private String subType = "";

        public String getSubType() {
            return subType;
        }
    }

    public static class Acs implements Serializable {
        private String bankAcsUrl = "";
        /**
         * Each list entry is one map of string keys to string values, kept in answer order. The
         * getter returns this same list, so changes made through it change this response.
         */
        private ArrayList<Map<String, String>> bankAcsParams = new ArrayList<>();

        public String getBankAcsUrl() {
            return bankAcsUrl;
        }

        public List<Map<String, String>> getBankAcsParams() {
            return bankAcsParams;
        }
    }

    public static class Transaction implements Serializable {
        private String statusCode = "", amount = "";
        private String identifier = "", statusMessage = "";

        public String getStatusCode() {
            return statusCode;
        }

        public String getAmount() {
            return amount;
        }

        public String getIdentifier() {
            return identifier;
        }

        public String getStatusMessage() {
            return statusMessage;
        }
    }
}
