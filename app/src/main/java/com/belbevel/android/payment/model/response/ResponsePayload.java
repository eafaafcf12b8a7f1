package com.belbevel.android.payment.model.response;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * The gateway's answer to a transaction request.
 */
public class ResponsePayload implements Serializable {
    private String merchantTransactionIdentifier = "";
    private PaymentMethodResponse paymentMethod;

    public String getMerchantTransactionIdentifier() {
        return merchantTransactionIdentifier;
    }

    public PaymentMethodResponse getPaymentMethod() {
        return paymentMethod;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
