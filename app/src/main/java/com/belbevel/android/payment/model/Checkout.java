/*
 * Builds one gateway request through flat setters. Each setter writes a single field of the
 * RequestPayload this checkout owns, reaching into a nested part (merchant, cart, transaction,
 * payment method or instrument, consumer, additional params). RequestPayload creates those parts
 * up front, so no setter needs a null check. Setters may be called in any order and any number of
 * times, and the last value wins. The response slot is separate and is filled only through
 * setMerchantResponsePayload.
 */
package com.belbevel.android.payment.model;

import com.belbevel.android.payment.model.request.Item;
import com.belbevel.android.payment.model.request.RequestPayload;
import com.belbevel.android.payment.model.request.UPIDTO;
import com.belbevel.android.payment.model.response.ResponsePayload;

import java.io.Serializable;

/**
 * A checkout: the request the merchant fills (each setter writes its part of the request payload) and the
 * gateway's response to it.
 */
public class Checkout implements Serializable {
    /**
     * Created with the checkout and never replaced, so the object from getMerchantRequestPayload
     * stays live: later setter calls show up in it, and changes made through it show up here.
     */
    private final RequestPayload merchantRequestPayload = new RequestPayload();
    /**
     * Null until the gateway's answer is stored.
     */
    private ResponsePayload merchantResponsePayload;

    public RequestPayload getMerchantRequestPayload() {
        return merchantRequestPayload;
    }

    public ResponsePayload getMerchantResponsePayload() {
        return merchantResponsePayload;
    }

    public void setMerchantResponsePayload(ResponsePayload merchantResponsePayload) {
        this.merchantResponsePayload = merchantResponsePayload;
    }

    /**
     * Values are stored exactly as given. A null replaces the empty default, and a default Gson
     * then leaves that key out of the JSON instead of sending an empty string.
     */
    public void setMerchantIdentifier(String identifier) {
        merchantRequestPayload.getMerchant().identifier = identifier;
    }

    /**
     * Each call builds one Item from the eight strings, in the Item constructor's order, and hands
     * it to the cart. Calling twice with the same identifier hands over two items.
     */
    public void addCartItem(String identifier, String amount, String surchargeOrDiscountAmount, String commissionAmount,
                            String sKU, String reference, String description, String providerIdentifier) {
        merchantRequestPayload.getCart().addItem(new Item(identifier, amount, surchargeOrDiscountAmount, commissionAmount,
                sKU, reference, description, providerIdentifier));
    }

    public void setTransactionIdentifier(String identifier) {
        merchantRequestPayload.getTransaction().identifier = identifier;
    }

    public void setTransactionReference(String reference) {
        merchantRequestPayload.getTransaction().reference = reference;
    }

    /**
     * The amount stays text: "100.00" is sent as the string "100.00", with no parsing, rounding or
     * currency check.
     */
    public void setTransactionAmount(String amount) {
        merchantRequestPayload.getTransaction().amount = amount;
    }

    public void setTransactionCurrency(String currency) {
        merchantRequestPayload.getTransaction().currency = currency;
    }

    public void setTransactionDateTime(String dateTime) {
        merchantRequestPayload.getTransaction().dateTime = dateTime;
    }

    public void setTransactionType(String type) {
        merchantRequestPayload.getTransaction().type = type;
    }

    public void setTransactionSubType(String subType) {
        merchantRequestPayload.getTransaction().subType = subType;
    }

    public void setTransactionRequestType(String requestType) {
        merchantRequestPayload.getTransaction().requestType = requestType;
    }

    public void setTransactionMerchantInitiated(String merchantInitiated) {
        merchantRequestPayload.getTransaction().merchantInitiated = merchantInitiated;
    }

    public void setTransactionSecurityToken(String securityToken) {
        merchantRequestPayload.getTransaction().securityToken = securityToken;
    }

    public void setPaymentMethodType(String type) {
        merchantRequestPayload.getPayment().getMethod().type = type;
    }

    public void setPaymentMethodToken(String token) {
        merchantRequestPayload.getPayment().getMethod().token = token;
    }

    public void setConsumerIdentifier(String identifier) {
        merchantRequestPayload.getConsumer().identifier = identifier;
    }

    public void setConsumerEmailID(String emailID) {
        merchantRequestPayload.getConsumer().emailID = emailID;
    }

    public void setConsumerMobileNumber(String mobileNumber) {
        merchantRequestPayload.getConsumer().mobileNumber = mobileNumber;
    }

    public void setConsumerAccountNo(String accountNo) {
        merchantRequestPayload.getConsumer().accountNo = accountNo;
    }

    public void setConsumerVPA(String vpa) {
        merchantRequestPayload.getConsumer().vpa = vpa;
    }

    public void setMerchantAdditionalParamsUpiTimeout(String upiTimeout) {
        merchantRequestPayload.getMerchantAdditionalParams().upiTimeout = upiTimeout;
    }

    /**
     * Stores the UPIDTO by reference, not a copy. Its drawable is transient, so it is neither
     * serialized with the checkout nor written by Gson into the request JSON.
     */
    public void setMerchantAdditionalParamsUPIDTO(UPIDTO upiDto) {
        merchantRequestPayload.getMerchantAdditionalParams().upiDto = upiDto;
    }

    public void setTransactionIsRegistration(String isRegistration) {
        merchantRequestPayload.getTransaction().isRegistration = isRegistration;
    }

    public void setTransactionDeviceIdentifier(String deviceIdentifier) {
        merchantRequestPayload.getTransaction().deviceIdentifier = deviceIdentifier;
    }

    public void setTransactionToken(String token) {
        merchantRequestPayload.getTransaction().token = token;
    }

    /**
     * The instrument token is a separate field from the method token set by setPaymentMethodToken,
     * though both sit under the same payment part.
     */
    public void setPaymentInstrumentToken(String token) {
        merchantRequestPayload.getPayment().getInstrument().token = token;
    }
}
