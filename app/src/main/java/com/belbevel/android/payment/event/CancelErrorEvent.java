package com.belbevel.android.payment.event;

import com.belbevel.android.payment.model.response.ErrorInfo;

/**
 * An Amazon Pay verify request that was refused or got no answer.
 */
public class CancelErrorEvent {
    private final ErrorInfo error;

    public CancelErrorEvent(ErrorInfo error) {
        this.error = error;
    }

    public ErrorInfo getError() {
        return error;
    }
}
