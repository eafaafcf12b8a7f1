package com.belbevel.android.payment;

import com.belbevel.android.payment.model.CardData;
import com.belbevel.android.payment.model.response.ResponsePayload;

/**
 * Interface to pass this data from Fragment to Activity
 */
public interface IntfOnFragmentDataPass {

    /**
     * EMIFragment passes a new, empty CardData here each time a bank is selected.
     */
    void cardDataFromFragment(CardData cardData);

    void sendResponseBackFromFragment(ResponsePayload responsePayload, int serviceType, String key);
}
