package com.belbevel.android.payment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.belbevel.android.payment.model.PaymentData;

/**
 * Retaining the instance keeps the data across configuration changes, not across process death.
 */
public class RetainedFragment extends Fragment {

	// data object we want to retain
	private PaymentData data;

	// this method is only called once for this fragment
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// retain this fragment
		setRetainInstance(true);
	}

	public PaymentData getData() {
		return data;
	}

	public void setData(PaymentData data) {
		this.data = data;
	}
}
