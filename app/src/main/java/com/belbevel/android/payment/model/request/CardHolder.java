/*
 * Serializable holder that pairs a name string with an Address object. Both start non-null, as an
 * empty string and a fresh Address, so reading either one before any setter runs never yields
 * null.
 */
package com.belbevel.android.payment.model.request;

import java.io.Serializable;

public class CardHolder implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String            name             = "";

    private Address           address          = new Address();

    public Address getAddress()
    {
        return address;
    }

    public String getName()
    {
        return name;
    }

    public void setAddress(Address address)
    {
        this.address = address;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String toString()
    {
        // The output includes the Address's own toString text, so its format also depends on
        // Address.
        return "Holder [name=" + name + ", address=" + address + "]";
    }
}
