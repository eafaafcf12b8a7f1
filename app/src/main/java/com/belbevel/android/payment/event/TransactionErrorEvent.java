package com.belbevel.android.payment.event;

import com.belbevel.android.payment.model.response.ErrorInfo;

/**
 * A "T" request that got no answer (transport, HTTP or parse error).
 */
public class TransactionErrorEvent {
    private final ErrorInfo error;

    public TransactionErrorEvent(ErrorInfo error) {
        this.error = error;
    }

    public ErrorInfo getError() {
        return error;
    }
}
