package com.razorpay;

import org.json.JSONObject;

class PaymentResponseHandler implements ResponseCallback {

    final PaymentSession payment;

    PaymentResponseHandler(PaymentSession payment) {
        this.payment = payment;
    }

    @Override
    public void onResponse(ApiResponse response) {
        try {
            // The body is parsed before the status check, so a non-JSON error body lands in the
            // catch, which reports the same error as a 400.
            JSONObject jsonObject = new JSONObject(response.getBody());

            if (  response.getStatusCode() >= 400 ) {
                payment.reportError(5, "{\"error\":{\"code\": \"BAD_REQUEST_ERROR\", \"description\": \"An error occured while fetching payment details\"}}");
                return;
            }
            else if (jsonObject.has("error")) {
                // A status below 400 whose body has an error key is reported with the whole
                // response text.
                payment.reportError(5, "{\"error\":{\"code\":3, \"description\": " + response.toString() + "}}");
                return;
            }

            // Set url if available
            if (jsonObject.has("request"))
            {
                JSONObject requestObj = jsonObject.getJSONObject("request");
                payment.requestUrl = requestObj.getString("url");
            }

            String paymentData = null;

            if (jsonObject.has("data")) {
                // The payment id is stored before the intent opens; if payment_id is missing this
                // throws and the payment gets the error instead.
                PreferenceHelper.putString(payment.context, "razorpay_payment_id", jsonObject.getString("payment_id"));
                JSONObject dataObject = jsonObject.getJSONObject("data");
                paymentData = dataObject.getString("intent_url");
                payment.openIntentUrl(paymentData);
            }

        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.report(e, "critical", e.getMessage());
            payment.reportError(5, "{\"error\":{\"code\": \"BAD_REQUEST_ERROR\", \"description\": \"An error occured while fetching payment details\"}}");
        }

    }
}
