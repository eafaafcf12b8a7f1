package com.razorpay;

/**
 * Receives the result callbacks of a payment request
 */
public interface PaymentCallback
{
    /**
     * @param errorCode the Error code for debugging
     * @param errorMessage Description of error
     */
    void onError(int errorCode, String errorMessage);

    /**
     * @param paymentId - This is a unique ID returned on successful payment
     */
    void onSuccess(String paymentId);
}
