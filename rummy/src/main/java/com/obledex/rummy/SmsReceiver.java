package com.obledex.rummy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.phone.SmsRetriever;

/** Hands the SMS that the SMS Retriever found to MainActivity.parseCode, which fills in the OTP. */
public class SmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction()) && MainActivity.getInstace() != null) {
            MainActivity.getInstace().parseCode(intent.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE));
        }
    }
}
