package com.belbevel.android.payment.model.response.pmi;

import java.io.Serializable;

/** A configuration of a UPI handler paid through Google Pay's in-app client. */
public class UpiConfiguration implements Serializable {
}
