/*
 * BankGroup subtype parsed from the nEFTRTGS key; adds no members.
 */
package com.belbevel.android.payment.model.response.pmi;

public class NeftRtgsBanks extends BankGroup {
}
