package com.belbevel.android.payment.model;

import java.io.Serializable;

/**
 * The card data a payment screen hands to its host before each request.
 */
public class CardData implements Serializable {
    private String consumerInstrumentToken, vaultConsumerInstrument;

    public void setConsumerInstrumentToken(String consumerInstrumentToken) {
        this.consumerInstrumentToken = consumerInstrumentToken;
    }

    public void setVaultConsumerInstrument(String vaultConsumerInstrument) {
        this.vaultConsumerInstrument = vaultConsumerInstrument;
    }
}
