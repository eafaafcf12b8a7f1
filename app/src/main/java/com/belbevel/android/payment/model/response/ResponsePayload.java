/*
 * Gateway answer parsed by a default Gson, so the JSON keys equal the field names. Absent strings
 * stay empty, but paymentMethod has no default and is null when the answer lacks it.
 */
package com.belbevel.android.payment.model.response;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * The gateway's answer to a transaction request.
 */
public class ResponsePayload implements Serializable {
    private String merchantTransactionIdentifier = "";
    private PaymentMethodResponse paymentMethod;
    private String merchantAdditionalDetails = "";

    public String getMerchantTransactionIdentifier() {
        return merchantTransactionIdentifier;
    }

    public PaymentMethodResponse getPaymentMethod() {
        return paymentMethod;
    }

    public String getMerchantAdditionalDetails() {
        return merchantAdditionalDetails;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
