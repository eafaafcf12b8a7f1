package com.belbevel.android.payment.event;

import com.belbevel.android.payment.model.response.ErrorInfo;

/**
 * An Amazon Pay signing request that got no answer.
 */
public class ErrorEvent {
    private final ErrorInfo error;

    public ErrorEvent(ErrorInfo error) {
        this.error = error;
    }

    public ErrorInfo getError() {
        return error;
    }
}
