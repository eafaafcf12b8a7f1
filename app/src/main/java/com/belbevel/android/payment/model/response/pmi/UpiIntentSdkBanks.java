package com.belbevel.android.payment.model.response.pmi;

/** The banks of the payments through a UPI app's SDK. */
public class UpiIntentSdkBanks extends BankGroup {
}
