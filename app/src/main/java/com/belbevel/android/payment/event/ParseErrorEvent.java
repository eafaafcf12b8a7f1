package com.belbevel.android.payment.event;

import com.belbevel.android.payment.model.response.ErrorInfo;

/**
 * A "TUI" request that got no answer (transport, HTTP or parse error).
 */
public class ParseErrorEvent {
    private final ErrorInfo error;

    public ParseErrorEvent(ErrorInfo error) {
        this.error = error;
    }

    public ErrorInfo getError() {
        return error;
    }
}
