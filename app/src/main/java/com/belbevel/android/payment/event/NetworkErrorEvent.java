package com.belbevel.android.payment.event;

import com.belbevel.android.payment.model.response.ErrorInfo;

/**
 * An abort request that got no answer.
 */
public class NetworkErrorEvent {
    private final ErrorInfo error;

    public NetworkErrorEvent(ErrorInfo error) {
        this.error = error;
    }

    public ErrorInfo getError() {
        return error;
    }
}
