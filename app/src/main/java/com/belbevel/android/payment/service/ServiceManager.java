/*
 * Turns each gateway request into an EventBus event. Each call method picks a path, an answer type
 * and a success and a failure event constructor, and call sends the payload as Gson JSON through
 * PaymentService. The answer arrives on a worker thread, is parsed and wrapped in one of the two
 * events, then posted on the main thread. Several methods share the "transaction" path and differ
 * only in the events they post, so subscribers tell the outcomes apart by event class.
 */
package com.belbevel.android.payment.service;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.belbevel.android.payment.event.AuthErrorEvent;
import com.belbevel.android.payment.event.CancelErrorEvent;
import com.belbevel.android.payment.event.CardResponseEvent;
import com.belbevel.android.payment.event.ErrorEvent;
import com.belbevel.android.payment.event.NetworkErrorEvent;
import com.belbevel.android.payment.event.ParseErrorEvent;
import com.belbevel.android.payment.event.PayResponseEvent;
import com.belbevel.android.payment.event.PaymentStatusResponseEvent;
import com.belbevel.android.payment.event.ReceiptResponseEvent;
import com.belbevel.android.payment.event.PmiResponseEvent;
import com.belbevel.android.payment.event.SessionResponseEvent;
import com.belbevel.android.payment.event.TransactionErrorEvent;
import com.belbevel.android.payment.event.TransactionResponseEvent;
import com.belbevel.android.payment.model.request.RequestPayload;
import com.belbevel.android.payment.model.request.SellerDetails;
import com.belbevel.android.payment.model.request.TransactionResponse;
import com.belbevel.android.payment.model.response.AmazonPayResponse;
import com.belbevel.android.payment.model.response.ErrorInfo;
import com.belbevel.android.payment.model.response.ResponsePayload;
import com.belbevel.android.payment.model.response.pmi.PmiResponse;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.util.Map;
import java.util.function.Function;

/**
 * The gateway client: sends each request through the PaymentService and posts its answer, or its failure,
 * as the event that the screens wait for, on the main thread.
 */
public class ServiceManager {
    private final PaymentService service;
    private final Gson gson = new Gson();
    /**
     * Bound to the main looper, so events are posted on the main thread whichever thread the
     * answer came on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ServiceManager(PaymentService service) {
        this.service = service;
    }

    public void callPMIRequest(RequestPayload payload, Activity activity) {
        // Both outcomes use one event type: the answer fills the first slot and the error the
        // second, leaving the other null.
        call(activity, "pmi", payload, PmiResponse.class, r -> new PmiResponseEvent(r, null), e -> new PmiResponseEvent(null, e));
    }

    public void callTRequest(RequestPayload payload, Activity activity) {
        call(activity, "transaction", payload, ResponsePayload.class, TransactionResponseEvent::new, TransactionErrorEvent::new);
    }

    public void callSVRequest(RequestPayload payload, Activity activity) {
        call(activity, "transaction", payload, ResponsePayload.class, SessionResponseEvent::new, AuthErrorEvent::new);
    }

    /** Creates a UPI transaction (request types TUI, TWU, TWUR, TWVU). */
    public void callTUIRequest(RequestPayload payload, Activity activity) {
        call(activity, "transaction", payload, ResponsePayload.class, PaymentStatusResponseEvent::new, ParseErrorEvent::new);
    }

    public void callAmazonPayRequest(SellerDetails sellerDetails, Activity activity) {
        call(activity, "amazonpay/sign", sellerDetails, AmazonPayResponse.class, PayResponseEvent::new, ErrorEvent::new);
    }

    public void callAmazonPayVerifyRequest(TransactionResponse verifyRequest, Activity activity) {
        call(activity, "amazonpay/verify", verifyRequest, AmazonPayResponse.class, CardResponseEvent::new, CancelErrorEvent::new);
    }

    /** Aborts a transaction ("SV" with type ABORT). */
    public void callSVAbortRequest(RequestPayload payload, Activity activity) {
        call(activity, "transaction", payload, ResponsePayload.class, ReceiptResponseEvent::new, NetworkErrorEvent::new);
    }

    /** Fire and forget: the log's answer is not waited for. */
    public void callEventLogRequest(Map<String, Object> event, Activity activity) {
        // Both callbacks are empty, so no event is posted and failures are dropped silently.
        service.post(activity, "log", gson.toJson(event), new PaymentService.Callback() {
            @Override
            public void onAnswer(int httpCode, String body) {
            }

            @Override
            public void onFailure(IOException e) {
            }
        });
    }

    private <T> void call(Activity activity, String path, Object payload, Class<T> type,
                          Function<T, Object> answer, Function<ErrorInfo, Object> failure) {
        service.post(activity, path, gson.toJson(payload), new PaymentService.Callback() {
            @Override
            public void onAnswer(int httpCode, String body) {
                Object event;
                try {
                    // Any 2xx counts as an answer: 200 or 204 gives 2, while 302 gives 3 and 404
                    // gives 4, and those take the failure branch. An empty body parses to null, so
                    // the success event then carries a null payload.
                    if (httpCode / 100 == 2) {
                        event = answer.apply(gson.fromJson(body, type));
                    } else {
                        // a refused request carries the gateway's error as {code, desc}
                        ErrorInfo error = gson.fromJson(body, ErrorInfo.class);
                        // Gson returns null for an empty body. The fallback then builds the error
                        // from the status, for example code "503" with "HTTP 503".
                        event = failure.apply(error != null ? error : new ErrorInfo(String.valueOf(httpCode), "HTTP " + httpCode));
                    }
                } catch (JsonParseException e) {
                    // A body that is not valid JSON for the expected type, on either branch,
                    // becomes a failure whose code is the status.
                    event = failure.apply(new ErrorInfo(String.valueOf(httpCode), "Invalid gateway answer"));
                }
                post(event);
            }

            @Override
            public void onFailure(IOException e) {
                // There is no HTTP status here, so the code is empty. HTTP and parse failures
                // instead carry the status number as their code.
                post(failure.apply(new ErrorInfo("", "Payment gateway unreachable: " + e.getMessage())));
            }
        });
    }

    private void post(Object event) {
        // The event is posted with plain EventBus post, not as a sticky event, so only subscribers
        // registered when it runs on the main thread receive it.
        mainHandler.post(() -> EventBus.getDefault().post(event));
    }
}
