/* Stand-in for the Amazon Pay (Pay With Amazon In-app) SDK: Amazon's answer to a payment (see PayWithAmazon). */
package com.amazon.pwain.sdk;

public class PWAINProcessPaymentResponse {
  private final String amount, signature, amazonOrderId, description, reasonCode, transactionDate, sellerOrderId, status;

  PWAINProcessPaymentResponse(String amount, String signature, String amazonOrderId, String description, String reasonCode,
      String transactionDate, String sellerOrderId, String status) {
    this.amount = amount;
    this.signature = signature;
    this.amazonOrderId = amazonOrderId;
    this.description = description;
    this.reasonCode = reasonCode;
    this.transactionDate = transactionDate;
    this.sellerOrderId = sellerOrderId;
    this.status = status;
  }

  public String getAmount() {
    return amount;
  }

  public String getSignature() {
    return signature;
  }

  public String getAmazonOrderId() {
    return amazonOrderId;
  }

  public String getDescription() {
    return description;
  }

  public String getReasonCode() {
    return reasonCode;
  }

  public String getTransactionDate() {
    return transactionDate;
  }

  public String getSellerOrderId() {
    return sellerOrderId;
  }

  public String getStatus() {
    return status;
  }
}
