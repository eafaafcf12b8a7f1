/*
 * Immutable cart line that holds eight strings exactly as passed, in constructor order. It
 * declares no getters. Gson reads the private fields when the request is serialized and uses the
 * field names as JSON keys.
 */
package com.belbevel.android.payment.model.request;

import java.io.Serializable;

/**
 * One cart line, built by Checkout.addCartItem.
 */
public class Item implements Serializable {
    private final String identifier, amount, surchargeOrDiscountAmount, commissionAmount, sKU, reference, description, providerIdentifier;

    public Item(String identifier, String amount, String surchargeOrDiscountAmount, String commissionAmount,
                String sKU, String reference, String description, String providerIdentifier) {
        this.identifier = identifier;
        this.amount = amount;
        this.surchargeOrDiscountAmount = surchargeOrDiscountAmount;
        this.commissionAmount = commissionAmount;
        this.sKU = sKU;
        this.reference = reference;
        this.description = description;
        this.providerIdentifier = providerIdentifier;
    }
}
