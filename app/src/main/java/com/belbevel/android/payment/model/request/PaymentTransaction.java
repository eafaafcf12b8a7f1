/*
 * Serializable transaction record that joins a PaymentParty with type and subType strings, and it
 * is the object that TransactionRequest holds.
 */
package com.belbevel.android.payment.model.request;

import java.io.Serializable;

public class PaymentTransaction implements Serializable
{
    /**
     * Unlike the strings, this starts null, so it must be set before code reaches down to the
     * Sender.
     */
    private PaymentParty payment;

    private String       type = "";

    private String       subType = "";

    public PaymentParty getPayment()
    {
        return payment;
    }

    public String getSubType()
    {
        return subType;
    }

    public String getType()
    {
        return type;
    }

    public void setPayment(PaymentParty payment)
    {
        this.payment = payment;
    }

    public void setSubType(String subType)
    {
        this.subType = subType;
    }

    public void setType(String type)
    {
        this.type = type;
    }
}
