/*
 * Pairs a status code with the UPI apps found. Both values are set once by the constructor, and
 * the getter returns the very list it was given.
 */
package com.belbevel.android.payment.model.response;

import com.belbevel.android.payment.model.request.UPIDTO;

import java.util.List;

/**
 * The UPI apps that can pay ("0" status when found).
 */
public class UPIIntentResponse {
    private String statusCode;
    private List<UPIDTO> appsList;

    public UPIIntentResponse(String statusCode, List<UPIDTO> appsList) {
        this.statusCode = statusCode;
        this.appsList = appsList;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public List<UPIDTO> getAppsList() {
        return appsList;
    }
}
