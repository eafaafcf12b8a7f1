/*
 * Top of a Serializable request chain that runs TransactionRequest, PaymentTransaction,
 * PaymentParty, Sender; the transaction starts null.
 */
package com.belbevel.android.payment.model.request;

import java.io.Serializable;

public class TransactionRequest implements Serializable
{
    private PaymentTransaction transaction;

    public PaymentTransaction getTransaction()
    {
        return transaction;
    }

    public void setTransaction(PaymentTransaction transaction)
    {
        this.transaction = transaction;
    }

}
