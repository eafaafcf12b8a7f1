/*
 * Declares a single callback method that receives a string result.
 */
package com.razorpay;

public interface CompletionListener {
    void oncomplete(String result);
}
