package com.belbevel.android.payment.event;

import com.belbevel.android.payment.model.response.ErrorInfo;
import com.belbevel.android.payment.model.response.pmi.PmiResponse;

/**
 * The gateway's payment methods for a checkout, or the error that the request met.
 */
public class PmiResponseEvent {
    private final PmiResponse response;
    private final ErrorInfo error;

    public PmiResponseEvent(PmiResponse response, ErrorInfo error) {
        this.response = response;
        this.error = error;
    }

    public PmiResponse getResponse() {
        return response;
    }

    public ErrorInfo getError() {
        return error;
    }
}
