/*
 * BankGroup subtype parsed from the wallets key; adds no members.
 */
package com.belbevel.android.payment.model.response.pmi;

public class WalletBanks extends BankGroup {
}
