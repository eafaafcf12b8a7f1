package com.belbevel.android.payment.model.response.pmi;

/** The banks of the UPI collect requests, or of the payments through a UPI app. */
public class UpiBanks extends BankGroup {
}
