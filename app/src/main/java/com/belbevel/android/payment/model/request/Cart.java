/*
 * Serializable cart record that holds three independent strings and a list of Item entries. Items
 * can be appended one at a time with addItem or replaced all at once with setItem.
 */
package com.belbevel.android.payment.model.request;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Cart implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String            identifier       = "";

    private String            reference        = "";

    private String            description      = "";

    /**
     * Starts as an empty ArrayList, so addItem works on a fresh Cart. getItem hands out this same
     * list, so edits made through the returned list change the cart.
     */
    private List<Item>        item             = new ArrayList<Item>();

    /**
     * Appends to whichever list is held at the time. After setItem(null) this throws
     * NullPointerException.
     */
    public void addItem(Item item)
    {
        this.item.add(item);
    }

    public String getDescription()
    {
        return description;
    }

    public String getIdentifier()
    {
        return identifier;
    }

    public List<Item> getItem()
    {
        return item;
    }

    public String getReference()
    {
        return reference;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setIdentifier(String identifier)
    {
        this.identifier = identifier;
    }

    /**
     * Stores the caller's list itself rather than a copy, so later changes the caller makes to
     * that list appear in this cart.
     */
    public void setItem(List<Item> item)
    {
        this.item = item;
    }

    public void setReference(String reference)
    {
        this.reference = reference;
    }

    public String toString()
    {
        return "Cart [identifier=" + identifier + ", reference=" + reference + ", description=" + description + ", item="
                + item + "]";
    }
}
