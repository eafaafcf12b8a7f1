package com.belbevel.android.payment.event;

import com.belbevel.android.payment.model.response.ErrorInfo;

/**
 * A transaction-creating request (TUI, TWU, TWUR, TWVU) that got no answer.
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
