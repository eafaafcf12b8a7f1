package com.belbevel.android.payment.event;

import com.belbevel.android.payment.model.response.AmazonPayResponse;

/**
 * The gateway's acceptance of the Amazon Pay SDK's answer (verify request).
 */
public class CardResponseEvent {
    private final AmazonPayResponse response;

    public CardResponseEvent(AmazonPayResponse response) {
        this.response = response;
    }

    public AmazonPayResponse getResponse() {
        return response;
    }
}
