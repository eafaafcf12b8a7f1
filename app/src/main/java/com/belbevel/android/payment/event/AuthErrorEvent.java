package com.belbevel.android.payment.event;

import com.belbevel.android.payment.model.response.ErrorInfo;

/**
 * A status ("SV") request that got no answer.
 */
public class AuthErrorEvent {
    private final ErrorInfo error;

    public AuthErrorEvent(ErrorInfo error) {
        this.error = error;
    }

    public ErrorInfo getError() {
        return error;
    }
}
