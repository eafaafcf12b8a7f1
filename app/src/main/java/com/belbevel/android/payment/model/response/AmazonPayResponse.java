package com.belbevel.android.payment.model.response;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * The gateway's answer to an Amazon Pay request: its status ("0300" done), the signed and encrypted order for the
 * SDK ("payload=..&key=..&iv=..") and the reason of a refusal.
 */
public class AmazonPayResponse implements Serializable {
    private String status = "", URL = "", reason = "";

    public String getStatus() {
        return status;
    }

    public String getURL() {
        return URL;
    }

    public String getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
