package com.belbevel.android.payment.event;

import com.belbevel.android.payment.model.response.AmazonPayResponse;

/**
 * The gateway's answer to an Amazon Pay signing request: the encrypted order for the SDK.
 */
public class PayResponseEvent {
    private final AmazonPayResponse response;

    public PayResponseEvent(AmazonPayResponse response) {
        this.response = response;
    }

    public AmazonPayResponse getResponse() {
        return response;
    }
}
