/*
 * Serializable request part that declares no fields, so carries no data.
 */
package com.belbevel.android.payment.model.request;

import java.io.Serializable;

public class Address implements Serializable {
}
