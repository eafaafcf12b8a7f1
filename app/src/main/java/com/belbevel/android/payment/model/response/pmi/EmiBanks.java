/*
 * BankGroup subtype parsed from the emiBanks key; adds no members.
 */
package com.belbevel.android.payment.model.response.pmi;

public class EmiBanks extends BankGroup {
}
