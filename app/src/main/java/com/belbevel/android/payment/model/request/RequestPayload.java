/*
 * Holds every part of a gateway request as a tree of small serializable objects, each built when
 * its parent is, with string fields defaulting to empty text. Checkout writes the public fields.
 * ServiceManager turns the whole tree into the request body with Gson, which names each JSON key
 * after its Java field.
 */
package com.belbevel.android.payment.model.request;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * The body of every gateway request, written by the Checkout setters. Strings start empty and parts start
 * built, so callers read them without null checks.
 */
public class RequestPayload implements Serializable {
    /**
     * Final and built inline, so each getter returns the same part for the payload's whole life
     * and never returns null.
     */
    private final Merchant merchant = new Merchant();
    private final Cart cart = new Cart();
    private final Transaction transaction = new Transaction();
    private final Payment payment = new Payment();
    private final Consumer consumer = new Consumer();
    private final MerchantAdditionalParams merchantAdditionalParams = new MerchantAdditionalParams();

    public Merchant getMerchant() {
        return merchant;
    }

    public Cart getCart() {
        return cart;
    }

    public Transaction getTransaction() {
        return transaction;
    }

    public Payment getPayment() {
        return payment;
    }

    public Consumer getConsumer() {
        return consumer;
    }

    public MerchantAdditionalParams getMerchantAdditionalParams() {
        return merchantAdditionalParams;
    }

    @Override
    public String toString() {
        // A fresh default Gson on each call. Private and public fields are all written, null
        // fields such as an unset upiDto are left out, and transient fields are skipped.
        return new Gson().toJson(this);
    }

    public static class Merchant implements Serializable {
        public String identifier = "";

        public String getIdentifier() {
            return identifier;
        }
    }

    public static class Transaction implements Serializable {
        /**
         * Public mutable fields, written directly by Checkout. Only some of them have getters
         * below, but all are public and writable.
         */
        public String identifier = "", reference = "", amount = "", currency = "", dateTime = "", type = "", subType = "",
                requestType = "", merchantInitiated = "", securityToken = "";
        public String isRegistration = "", deviceIdentifier = "", token = "";

        public String getIdentifier() {
            return identifier;
        }

        public String getMerchantInitiated() {
            return merchantInitiated;
        }

        public String getIsRegistration() {
            return isRegistration;
        }

        public String getDeviceIdentifier() {
            return deviceIdentifier;
        }

        public String getAmount() {
            return amount;
        }

        public String getCurrency() {
            return currency;
        }

        public String getDateTime() {
            return dateTime;
        }
    }

    public static class Payment implements Serializable {
        /**
         * Method and instrument are separate objects, each with its own token field.
         */
        private final Method method = new Method();

        public Method getMethod() {
            return method;
        }

        private final Instrument instrument = new Instrument();

        public Instrument getInstrument() {
            return instrument;
        }
    }

    public static class Instrument implements Serializable {
        public String token = "";
    }

    public static class Method implements Serializable {
        public String type = "", token = "";

        public String getToken() {
            return token;
        }
    }

    public static class Consumer implements Serializable {
        public String identifier = "", emailID = "", mobileNumber = "", accountNo = "", vpa = "";

        public String getIdentifier() {
            return identifier;
        }

        public String getVpa() {
            return vpa;
        }
    }

    public static class MerchantAdditionalParams implements Serializable {
        public String upiTimeout = "";
        /**
         * The one reference field here without a default: it stays null until set, unlike the
         * empty-string fields beside it.
         */
        public UPIDTO upiDto;
        /**
         * No Checkout setter writes these two, so they stay empty unless code assigns the public
         * fields directly.
         */
        public String merchantName = "", merchantCategoryCode = "";

        public String getUpiTimeout() {
            return upiTimeout;
        }

        public String getMerchantName() {
            return merchantName;
        }

        public String getMerchantCategoryCode() {
            return merchantCategoryCode;
        }

        public UPIDTO getUpiDto() {
            return upiDto;
        }
    }
}
