package com.belbevel.android.payment.event;

import com.belbevel.android.payment.model.response.ResponsePayload;

/**
 * The gateway's answer to a "TUI" request (a payment that an app or SDK completes).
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
