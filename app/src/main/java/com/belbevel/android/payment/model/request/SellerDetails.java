/*
 * Serializable holder of seller-side order fields. Every field is a string that starts empty, and
 * each is set independently with no validation.
 */
package com.belbevel.android.payment.model.request;

import java.io.Serializable;

public class SellerDetails implements Serializable
{
    private String sellerId       = "";

    private String sellerOrderId  = "";

    /**
     * LID and BankCode begin with capitals, unlike the other fields, and their accessors keep that
     * casing, as in getLID and getBankCode.
     */
    private String LID            = "";

    private String BankCode       = "";

    private String sellerNote     = "";

    /**
     * Held as text, so any numeric parsing, rounding or currency handling happens where the value
     * is produced or read, not in this class.
     */
    private String orderTotalAmount = "";

    private String sellerStoreName  = "";


    public String getBankCode()
    {
        return BankCode;
    }

    public String getLID()
    {
        return LID;
    }

    public String getOrderTotalAmount()
    {
        return orderTotalAmount;
    }

    public String getSellerId()
    {
        return sellerId;
    }

    public String getSellerNote()
    {
        return sellerNote;
    }

    public String getSellerOrderId()
    {
        return sellerOrderId;
    }

    public String getSellerStoreName(){ return sellerStoreName; }

    /**
     * The assignment needs no "this." because the parameter bankCode differs in case from the
     * field BankCode, so it does not shadow the field.
     */
    public void setBankCode(String bankCode)
    {
        BankCode = bankCode;
    }

    public void setLID(String LID)
    {
        this.LID = LID;
    }

    public void setOrderTotalAmount(String orderTotalAmount)
    {
        this.orderTotalAmount = orderTotalAmount;
    }

    public void setSellerId(String sellerId)
    {
        this.sellerId = sellerId;
    }

    public void setSellerNote(String sellerNote)
    {
        this.sellerNote = sellerNote;
    }

    public void setSellerOrderId(String sellerOrderId)
    {
        this.sellerOrderId = sellerOrderId;
    }

    /**
     * Declared on one line, unlike the other accessors, but it behaves the same: a plain
     * assignment with no checks.
     */
    public void setSellerStoreName(String sellerStoreName){ this.sellerStoreName = sellerStoreName; }

}
