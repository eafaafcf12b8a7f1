/*
 * BankGroup subtype parsed from the cashCards key; adds no members.
 */
package com.belbevel.android.payment.model.response.pmi;

public class CashCardsInfo extends BankGroup {
}
