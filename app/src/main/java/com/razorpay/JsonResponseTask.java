/*
 * Runnable that clears the stored payment id, parses a JSON string and hands the object to its
 * payment session, reporting any parse or handling failure as an error.
 */
package com.razorpay;

import org.json.JSONObject;

class JsonResponseTask implements java.lang.Runnable {

    final PaymentSession payment;
    final String json;

    JsonResponseTask(PaymentSession payment, String json) {
        this.payment = payment;
        this.json = json;
    }

    @Override
    public void run() {

        // reset stored razorpay payment id
        PreferenceHelper.putString(payment.context, "razorpay_payment_id", null);
        try {
            JSONObject jsonObject = new JSONObject(json);
            payment.handleResponse(jsonObject);
        } catch (Exception exc) {
            payment.reportError(4, exc.getMessage());
            ErrorReporter.report(exc, "error", exc.getMessage());
        }

        // Runs after both success and failure because the catch does not return, so the session is
        // always finished.
        payment.finish();
    }
}
