/*
 * Serializable wrapper around one Sender, which stays null until setSender is called.
 */
package com.belbevel.android.payment.model.request;

import java.io.Serializable;

public class PaymentParty implements Serializable
{
    private Sender sender;

    public Sender getSender()
    {
        return sender;
    }

    public void setSender(Sender sender)
    {
        this.sender = sender;
    }
}
