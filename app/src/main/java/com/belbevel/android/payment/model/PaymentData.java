package com.belbevel.android.payment.model;

import com.belbevel.android.payment.model.response.pmi.PmiResponse;

/**
 * The payment state that the host keeps across configuration changes: the payment methods it fetched.
 */
public class PaymentData {
    private final PmiResponse pmiResponse;

    public PaymentData(PmiResponse pmiResponse) {
        this.pmiResponse = pmiResponse;
    }

    public PmiResponse getPmiResponse() {
        return pmiResponse;
    }
}
