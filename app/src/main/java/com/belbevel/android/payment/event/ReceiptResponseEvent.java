package com.belbevel.android.payment.event;

import com.belbevel.android.payment.model.response.ResponsePayload;

/**
 * The gateway's answer to an abort ("SV" with type ABORT).
 */
public class ReceiptResponseEvent {
    private final ResponsePayload response;

    public ReceiptResponseEvent(ResponsePayload response) {
        this.response = response;
    }

    public ResponsePayload getResponse() {
        return response;
    }
}
