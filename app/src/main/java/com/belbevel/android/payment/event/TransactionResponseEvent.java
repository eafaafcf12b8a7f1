/*
 * Event that carries the gateway's parsed answer to a transaction request; the payload is null
 * when the answer body was empty.
 */
package com.belbevel.android.payment.event;

import com.belbevel.android.payment.model.response.ResponsePayload;

/**
 * The gateway's answer to a "T" request.
 */
public class TransactionResponseEvent {
    private final ResponsePayload response;

    public TransactionResponseEvent(ResponsePayload response) {
        this.response = response;
    }

    public ResponsePayload getResponse() {
        return response;
    }
}
