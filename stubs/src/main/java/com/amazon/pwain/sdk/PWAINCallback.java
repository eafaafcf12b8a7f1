/* Stand-in for the Amazon Pay (Pay With Amazon In-app) SDK: the callback of a payment (see PayWithAmazon). */
package com.amazon.pwain.sdk;

public interface PWAINCallback {
  void onPaymentSuccess(PWAINProcessPaymentResponse response);

  void onPaymentValidationFailure(PWAINProcessPaymentResponse response);

  void onPaymentFailure(PWAINProcessPaymentResponse response, PWAINException exception);

  void onMerchantBackendError(String errorDescription);

  void onNetworkUnavailable();

  void onMobileSDKError(String errorDescription);

  void onCancel();
}
