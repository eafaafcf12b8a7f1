/*
 * Serializable holder for the fields of a transaction result. Every field is a string that starts
 * empty, so an unset field reads as an empty string rather than null. LID, orderTotalAmount,
 * sellerOrderId and BankCode have the same names as fields in SellerDetails, but nothing in either
 * class copies or compares them.
 */
package com.belbevel.android.payment.model.request;

import java.io.Serializable;

public class TransactionResponse implements Serializable
{
    private String LID             = "";
    
    private String orderTotalAmount  = "";

    /**
     * Stored as an opaque string; this class neither computes nor verifies it.
     */
    private String signature     = "";

    private String amazonOrderId    = "";

    private String description  = "";

    /**
     * status, reasonCode and description are independent strings, and any mapping between their
     * values lives outside this class.
     */
    private String reasonCode   = "";

    /**
     * Free text with no parsing, unlike Expiry and Issuance, which keep month and year apart.
     */
    private String transactionDate  = "";

    private String sellerOrderId  = "";

    private String status         = "";

    private String BankCode = "";

    //getters
    public String getAmazonOrderId()
    {
        return amazonOrderId;
    }

    public String getBankCode()
    {
        return BankCode;
    }

    public String getDescription()
    {
        return description;
    }

    public String getLID()
    {
        return LID;
    }

    public String getOrderTotalAmount()
    {
        return orderTotalAmount;
    }

    public String getReasonCode()
    {
        return reasonCode;
    }

    public String getSellerOrderId()
    {
        return sellerOrderId;
    }

    public String getSignature()
    {
        return signature;
    }

    public String getStatus()
    {
        return status;
    }

    public String getTransactionDate()
    {
        return transactionDate;
    }

    //setters
    public void setAmazonOrderId(String amazonOrderId)
    {
        this.amazonOrderId = amazonOrderId;
    }

    /**
     * The assignment needs no "this." because the parameter bankCode and the field BankCode differ
     * in case.
     */
    public void setBankCode(String bankCode)
    {
        BankCode = bankCode;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setLID(String LID)
    {
        this.LID = LID;
    }

    public void setOrderTotalAmount(String orderTotalAmount)
    {
        this.orderTotalAmount = orderTotalAmount;
    }

    public void setReasonCode(String reasonCode)
    {
        this.reasonCode = reasonCode;
    }

    public void setSellerOrderId(String sellerOrderId)
    {
        this.sellerOrderId = sellerOrderId;
    }

    public void setSignature(String signature)
    {
        this.signature = signature;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public void setTransactionDate(String transactionDate)
    {
        this.transactionDate = transactionDate;
    }

}
