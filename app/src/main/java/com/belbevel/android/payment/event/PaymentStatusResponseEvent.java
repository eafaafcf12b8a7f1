package com.belbevel.android.payment.event;

import com.belbevel.android.payment.model.response.ResponsePayload;

/**
 * The gateway's answer to a request that creates a UPI or wallet transaction (TUI, TWU, TWUR, TWVU).
 */
public class PaymentStatusResponseEvent {
    private final ResponsePayload response;

    public PaymentStatusResponseEvent(ResponsePayload response) {
        this.response = response;
    }

    public ResponsePayload getResponse() {
        return response;
    }
}
