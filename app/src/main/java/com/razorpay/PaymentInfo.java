package com.razorpay;

import java.io.Serializable;

import org.json.JSONObject;

public class PaymentInfo implements Serializable
{

    private String keyId;
    private String orderId;
    private String amount;

    public String getKeyId(){return this.keyId;}
    public String getOrderId(){return this.orderId;}
    public String getAmount(){return this.amount;}

    /**
     * Starts as an empty object, so options is non-null unless setOptions is given null. Not
     * serialized (JSONObject is not Serializable): a deserialized copy has null options.
     */
    private transient JSONObject options = new JSONObject();

    /**
     * Setters are package-private, so callers outside com.razorpay can only read these values.
     */
    void setOptions(JSONObject options)
    {
        this.options = options;
    }

    void setKeyId(String id){ keyId = id;}

    void setOrderId(String id){ orderId = id;}

    void setAmount(String id){ this.amount = id;}
}
