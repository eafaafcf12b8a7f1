/*
 * Every exit from the payment goes through finishWith, which hides the loader, sets the result and
 * finishes the activity. The activity is registered on the default EventBus from onCreate until
 * onDestroy, so its subscribers get events only while it is alive. The checkout read in onCreate
 * is the one object that both the status query and the returned result use. After the bank page
 * closes, awaitingStatus lets the priority-1 subscribers take the single status reply and stop it
 * from reaching the screens.
 */
package com.belbevel.android.payment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.belbevel.android.payment.event.AuthErrorEvent;
import com.belbevel.android.payment.event.InternetStatusEvent;
import com.belbevel.android.payment.event.SessionResponseEvent;
import com.belbevel.android.payment.model.CardData;
import com.belbevel.android.payment.model.Checkout;
import com.belbevel.android.payment.model.response.ResponsePayload;
import com.belbevel.android.payment.service.PaymentService;
import com.belbevel.android.payment.service.ServiceManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The host of the payment screens: shows their loader and alerts, and returns the payment's result to the
 * caller: RESULT_OK with "checkoutData" (the checkout holding the gateway's response), -2 with "error_code" and
 * "error_description", RESULT_CANCELED, or -4 while the payment is pending. When the bank page (request 2)
 * closes, it asks the gateway for the transaction's status.
 */
public class PaymentActivity extends FragmentActivity implements IntfOnFragmentDataPass {
    /**
     * Both differ from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can tell the four
     * outcomes apart by code alone.
     */
    public static final int RESULT_ERROR = -2, RESULT_PENDING = -4;
    /**
     * UPIFragment starts the bank page from this activity with the literal code 2, so its result
     * arrives in onActivityResult here and not in the fragment.
     */
    private static final int WEB_VIEW_REQUEST = 2;

    protected Checkout checkout;
    /**
     * Subclasses send their requests through this same manager.
     */
    protected ServiceManager serviceManager = new ServiceManager(new PaymentService());
    private CardData cardData;
    private ProgressDialog loader;
    /**
     * It is true only from the status request in onActivityResult until the first
     * SessionResponseEvent or AuthErrorEvent after it. While it is false, both handlers leave
     * events to the screens.
     */
    private boolean awaitingStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The caller must supply "checkoutData", because returnResponse and the status query use
        // it without a null check.
        checkout = (Checkout) getIntent().getSerializableExtra("checkoutData");
        // It must stay paired with the unregister in onDestroy, or a finished activity would keep
        // receiving events.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // The loader is dismissed here so it does not outlive the activity's window.
        hideProgressLoader();
        super.onDestroy();
    }

    protected int resourceId(String name, String type) {
        // getIdentifier returns 0 for a name missing from the app's resources.
        return getResources().getIdentifier(name, type, getPackageName());
    }

    public void showProgressLoader() {
        // The dialog is built once and then reused. It cannot be cancelled, so back never
        // dismisses it.
        if (loader == null) {
            loader = new ProgressDialog(this);
            loader.setMessage(getString(resourceId("belbevel_please_wait", "string")));
            loader.setCancelable(false);
        }
        loader.show();
    }

    public void hideProgressLoader() {
        if (loader != null) {
            loader.dismiss();
        }
    }

    /** Shows the error; closing it ends the payment with resultCode and the error. */
    public void showAlertDialog(int resultCode, String errorCode, String errorDesc) {
        hideProgressLoader();
        // The dialog cannot be cancelled, so OK is the only way out, and OK always ends the
        // activity.
        new AlertDialog.Builder(this).setTitle(errorCode).setMessage(errorDesc).setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> finishWith(resultCode, errorIntent(errorCode, errorDesc)))
                .show();
    }

    public void transactionError(String code, String desc) {
        finishWith(RESULT_ERROR, errorIntent(code, desc));
    }

    public void transactionCancelled() {
        finishWith(RESULT_CANCELED, null);
    }

    @Override
    public void cardDataFromFragment(CardData cardData) {
        this.cardData = cardData;
    }

    @Override
    public void sendResponseBackFromFragment(ResponsePayload responsePayload, int serviceType, String key) {
        returnResponse(responsePayload);
    }

    private void returnResponse(ResponsePayload responsePayload) {
        // The response is stored in the caller's own checkout, which goes back under the same
        // "checkoutData" key it came in with.
        checkout.setMerchantResponsePayload(responsePayload);
        finishWith(RESULT_OK, new Intent().putExtra("checkoutData", checkout));
    }

    private Intent errorIntent(String code, String desc) {
        return new Intent().putExtra("error_code", code).putExtra("error_description", desc);
    }

    private void finishWith(int resultCode, Intent data) {
        // The loader is hidden before finish so its dialog is not left attached to a closing
        // window.
        hideProgressLoader();
        setResult(resultCode, data);
        finish();
    }

    @Subscribe
    public void onEvent(InternetStatusEvent event) {
        if (!event.isOnline()) {
            // This alert can be dismissed and does not end the payment.
            new AlertDialog.Builder(this).setMessage(getString(resourceId("belbevel_no_internet", "string")))
                    .setPositiveButton(android.R.string.ok, null).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == WEB_VIEW_REQUEST) {
            // whatever the bank page did, the gateway tells the transaction's status
            awaitingStatus = true;
            showProgressLoader();
            // The type is set on the shared checkout first, so the payload sent next carries "SV".
            checkout.setTransactionRequestType("SV");
            serviceManager.callSVRequest(checkout.getMerchantRequestPayload(), this);
        }
    }

    /**
     * Priority 1 runs ahead of default-priority subscribers, such as UPIFragment's
     * SessionResponseEvent handler, so this handler can cancel delivery before they see the event.
     */
    @Subscribe(priority = 1)
    public void onEvent(SessionResponseEvent event) {
        if (!awaitingStatus) {
            return;
        }
        // the status that this host asked for is not a screen's own
        EventBus.getDefault().cancelEventDelivery(event);
        // Cleared at once, so later status replies from the screens' own polling reach them.
        awaitingStatus = false;
        ResponsePayload response = event.getResponse();
        if (response == null || response.getPaymentMethod() == null) {
            // Closing this alert ends the payment with -2.
            showAlertDialog(RESULT_ERROR, "ERROR_BELBEVEL_003", "DEFAULT ERROR");
        } else if (!response.getPaymentMethod().getError().getCode().isEmpty()) {
            transactionError(response.getPaymentMethod().getError().getCode(), response.getPaymentMethod().getError().getDesc());
        } else if ("0398".equals(response.getPaymentMethod().getPaymentTransaction().getStatusCode())) {
            // initiated, and the bank page left before it finished
            finishWith(RESULT_PENDING, null);
        } else {
            // Any other status, failures included, is returned as RESULT_OK, and the caller reads
            // the outcome from the payload.
            returnResponse(response);
        }
    }

    @Subscribe(priority = 1)
    public void onEvent(AuthErrorEvent event) {
        // Only the auth error that answers this host's own status request is taken here.
        if (awaitingStatus) {
            EventBus.getDefault().cancelEventDelivery(event);
            awaitingStatus = false;
            showAlertDialog(RESULT_ERROR, "ERROR_BELBEVEL_100", event.getError().getDesc());
        }
    }
}
