/*
 * Callback implementation that only holds the payment session it was created with.
 */
package com.razorpay;

class PaymentStateHolder implements Callback {

    final PaymentSession payment;

    PaymentStateHolder(PaymentSession payment) {
        this.payment = payment;
    }
}
