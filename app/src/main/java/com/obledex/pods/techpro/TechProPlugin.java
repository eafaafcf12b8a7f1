/*
 * Runs UPI payments through the Belbevel payment SDK and lists the UPI apps the SDK offers.
 * makePayment stores the pending Result and builds a Checkout from BelbevelPaymentData.
 * makeUpiPayment then adds the intent or collect details and starts PaymentModesActivity for a
 * result. onActivityResult, registered only through attachToActivity, turns the returned Checkout
 * or error into a status map and answers through sendSuccess or sendFailure, each of which clears
 * the stored Result. "getUPIMethods" instead answers synchronously from
 * PaymentModesActivity.Factory.
 */
package com.obledex.pods.techpro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.obledex.pods.PodPlugin;
import com.belbevel.android.payment.PaymentActivity;
import com.belbevel.android.payment.PaymentModesActivity;
import com.belbevel.android.payment.model.Checkout;
import com.belbevel.android.payment.model.request.UPIDTO;
import com.belbevel.android.payment.model.response.UPIIntentResponse;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TechProPlugin implements PodPlugin, MethodChannel.MethodCallHandler, PluginRegistry.ActivityResultListener {

    private Activity activity;
    /**
     * The pending Result of makePayment; it is answered at most once and then cleared.
     */
    private MethodChannel.Result result;
    /**
     * Built in makePayment and completed in makeUpiPayment, together with the intent field, so
     * makeUpiPayment depends on makePayment having run first in the same call.
     */
    private Checkout checkout;
    Intent intent;

    /**
     * Does not reply by itself; the Result is answered later from onActivityResult. orderId fills
     * both the transaction identifier and the reference, and userId fills both the consumer
     * identifier and the account number. The intent to PaymentModesActivity is created here and
     * finished by makeUpiPayment.
     */
    private void makePayment(HashMap<String, Object> arguments, MethodChannel.Result result) {
        Log.d("TechProPlugin: ", "_makePayment-----**");
        this.result = result;
        BelbevelPaymentData data = new BelbevelPaymentData(arguments);
        checkout = new Checkout();
        checkout.setMerchantIdentifier(data.merchantIdentifier);
        checkout.setTransactionIdentifier(data.orderId);
        checkout.setTransactionReference(data.orderId);
        checkout.setTransactionAmount(data.amount);
        checkout.setTransactionDateTime(data.date);
        checkout.setConsumerIdentifier(data.userId);
        checkout.setConsumerEmailID(data.email);
        checkout.setConsumerMobileNumber(data.phone);
        checkout.setConsumerAccountNo(data.userId);
        // The single cart item carries the whole transaction amount.
        checkout.addCartItem("GAMES", data.amount, "0.0", "0.0", "", "", "", "");

        checkout.setTransactionType("SALE");
        checkout.setTransactionSubType("DEBIT");
        checkout.setTransactionCurrency("INR");
        Log.d("TechProPlugin: ", checkout.getMerchantRequestPayload().toString());
        // Create intent
        intent = new Intent(activity.getApplicationContext(), PaymentModesActivity.class);
        // paymentOptionsData must be present, because UpiPaymentData reads its keys from that
        // nested map.
        UpiPaymentData upiPaymentData = new UpiPaymentData(data.paymentOptionsData);
        makeUpiPayment(upiPaymentData, data.belbevelSecurityToken);
    }

    /**
     * Answers synchronously. It returns an error when merchantIdentifier is absent or null, when
     * the SDK returns nothing, or when the SDK's status code is not "0". Otherwise it returns a
     * map whose "response" holds one entry per UPI app, with its package, name, base64 icon and
     * bank code. A null or empty app list still succeeds, with an empty list.
     */
    private void getUpiMethods(HashMap<String, Object> arguments, MethodChannel.Result result) {
        if (!arguments.containsKey("merchantIdentifier") || arguments.get("merchantIdentifier") == null) {
            result.error("TECHPROCESS_ERROR", "Failed to get payment details", null);
            return;
        }
        String merchantIdentifier = (String) arguments.get("merchantIdentifier");
        Log.d("TechProPlugin: ", "getUPIMethods----- " + merchantIdentifier);
        UPIIntentResponse upiResponse = PaymentModesActivity.Factory.getUPIResponse(activity, merchantIdentifier, null);
        Map<String, Object> upiResponseMap = new HashMap<>();
        List<Map<String, Object>> upiApps = new ArrayList<>();
        if (upiResponse != null) {
            if (upiResponse.getStatusCode() == null || !upiResponse.getStatusCode().equalsIgnoreCase("0")) {
                result.error("TECHPROCESS_ERROR", "Failed to get payment details", null);
            } else {
                if (upiResponse.getAppsList() != null && upiResponse.getAppsList().size() > 0) {
                    for (UPIDTO appDto : upiResponse.getAppsList()) {
                        String base64 = appDto.getBase64();
                        Map<String, Object> appDetails = new HashMap<>();
                        appDetails.put("packageName", appDto.getPackageName());
                        appDetails.put("appName", appDto.getName());
                        appDetails.put("appIcon", base64);
                        appDetails.put("bankCode", appDto.getBankCode());
                        Log.d("TechProPlugin: ", "addthing this-----" + appDto.getName());
                        upiApps.add(appDetails);
                    }
                }

                upiResponseMap.put("response", upiApps);
                result.success(upiResponseMap);
            }
        } else {
            result.error("TECHPROCESS_ERROR", "Failed to get payment details", null);
        }

    }

    private void getCardDetails(HashMap<String, Object> arguments, MethodChannel.Result result) {
    }

    /**
     * upiPaymentType must be non-null, since equals is called on it. "upi_intent" targets one app
     * by package name and requests the UPIIntent mode; "upi_collect" sends the payer's VPA and
     * requests the UPICollect mode. Any other value sets neither a token nor a mode, and the
     * intent is still launched.
     */
    private void makeUpiPayment(UpiPaymentData paymentData, String belbevelSecurityToken) {
        Log.d("TechProPlugin: ", "makeUPIPayment-----");
        checkout.setTransactionMerchantInitiated("Y");
        checkout.setMerchantAdditionalParamsUpiTimeout(paymentData.upiTimeout);
        if (paymentData.upiPaymentType.equals("upi_intent")) {
            checkout.setPaymentMethodToken("3090");
            UPIDTO upiDto = new UPIDTO();
            upiDto.setPackageName(paymentData.packageName);
            checkout.setMerchantAdditionalParamsUPIDTO(upiDto);
            intent.putExtra("belbevel.payment.requestedPaymentMode", "UPIIntent");
        } else if (paymentData.upiPaymentType.equals("upi_collect")) {
            checkout.setPaymentMethodToken("2010");
            checkout.setConsumerVPA(paymentData.vpaId);
            intent.putExtra("belbevel.payment.requestedPaymentMode", "UPICollect");
        }
        checkout.setTransactionSecurityToken(belbevelSecurityToken);
        // onActivityResult reads the returned Checkout back under this same "checkoutData" key.
        intent.putExtra("checkoutData", checkout);
        Log.d("TechProPlugin: ", "startPaymentIntent-----");
        startPaymentIntent(intent);

    }

    /**
     * Always reports status "failed", copying errorCode and errorMessage from the given map. It
     * replies only while a Result is pending and then clears it, so a later result cannot answer
     * the same call twice.
     */
    private void sendFailure(Map<String, Object> arguments) {
        Map<String, Object> mapResponse = new HashMap<>();
        mapResponse.put("status", "failed");
        mapResponse.put("data", "Payment Payment failed");
        mapResponse.put("errorCode", arguments.get("errorCode"));
        mapResponse.put("errorMessage", arguments.get("errorMessage"));
        if (result != null) {
            this.result.success(mapResponse);
        }
        this.result = null;
    }

    /**
     * The JSON object travels to Dart as a string under "data".
     */
    private void sendSuccess(JSONObject response) {
        Map<String, Object> mapResponse = new HashMap<>();
        mapResponse.put("status", "success");
        mapResponse.put("data", response.toString());
        if (result != null) {
            this.result.success(mapResponse);
        }
        this.result = null;
    }

    /**
     * Request code 7281 is the one onActivityResult checks for.
     */
    private void startPaymentIntent(Intent intent) {
        if (intent != null) {
            try {
                activity.startActivityForResult(intent, 7281);
            } catch (Exception e) {
                System.out.println(e.toString());
            }
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 7281) {
            Gson gson = new Gson();
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    try {
                        // This is a local Checkout read back from the result intent, not the
                        // field. A null anywhere in the getter chain below falls into the outer
                        // catch and is reported as a failure with an empty code and message.
                        Checkout checkout = (Checkout) data.getSerializableExtra("checkoutData");
                        String status = checkout.getMerchantResponsePayload().getPaymentMethod().getPaymentTransaction().getStatusCode();
                        String amount = checkout.getMerchantResponsePayload().getPaymentMethod().getPaymentTransaction().getAmount();
                        String orderId = checkout.getMerchantResponsePayload().getMerchantTransactionIdentifier();
                        String instrumentAliasName = checkout.getMerchantResponsePayload().getPaymentMethod().getInstrumentAliasName();
                        String card = checkout.getMerchantResponsePayload().getPaymentMethod().getInstrumentToken();
                        // Only status "0300" counts as success. Any other code is passed back as
                        // errorCode with an empty message; for example, a returned "0399" yields
                        // errorCode "0399".
                        if (status.equals("0300")) {
                            // Gson serializes the whole response payload, and then amount,
                            // orderId, the instrument fields and status 1 are added on top of it.
                            String successJson = gson.toJson(checkout.getMerchantResponsePayload());
                            try {
                                JSONObject successObj = new JSONObject(successJson);
                                successObj.put("amount", amount);
                                successObj.put("orderId", orderId);
                                successObj.put("status", 1);
                                successObj.put("instrumentAliasName", instrumentAliasName);
                                successObj.put("instrumentToken", card);
                                sendSuccess(successObj);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        } else {
                            Map<String, Object> failData = new HashMap<>();
                            failData.put("errorCode", status);
                            failData.put("errorMessage", "");
                            sendFailure(failData);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Map<String, Object> failData = new HashMap<>();
                        failData.put("errorCode", "");
                        failData.put("errorMessage", "");
                        sendFailure(failData);
                    }
                }

            } else if (resultCode == PaymentActivity.RESULT_ERROR) {
                // The SDK's error code is not passed to Dart: errorCode is sent empty, only
                // ERROR_BELBEVEL_023 gets a readable message, and every other code gets a single
                // space.
                if (data != null && data.hasExtra("error_code") && data.hasExtra("error_description")) {
                    String errorCode = data.getStringExtra("error_code");
                    Map<String, Object> failData = new HashMap<>();
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        // Logs every returned extra, printing NULL for null values.
                        Iterator keys = bundle.keySet().iterator();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            Log.e("BELBEVEL", key + " : " + (bundle.get(key) != null ? bundle.get(key) : "NULL"));
                        }
                    }
                    failData.put("errorCode", "");
                    if (errorCode.equals("ERROR_BELBEVEL_023")) {
                        failData.put("errorMessage", "Enter valid card details");
                    } else {
                        failData.put("errorMessage", " ");
                    }
                    sendFailure(failData);
                } else {
                    Map<String, Object> failData = new HashMap<>();
                    failData.put("errorCode", "");
                    failData.put("errorMessage", " ");
                    sendFailure(failData);
                }

            } else if (resultCode == Activity.RESULT_CANCELED) {
                Map<String, Object> failData = new HashMap<>();
                failData.put("errorCode", "");
                failData.put("errorMessage", "Payment canceled by user");
                sendFailure(failData);
            } else if (resultCode == PaymentActivity.RESULT_PENDING) {
                Map<String, Object> failData = new HashMap<>();
                failData.put("errorCode", "");
                failData.put("errorMessage", "Payment is Pending");
                sendFailure(failData);
            }
        }
        return true;
    }

    @Override
    public void dispose() {
    }

    @Override
    public void registerChannels(BinaryMessenger messenger, Context context) {
        // The channel is not kept in a field, so dispose has nothing to release.
        new MethodChannel(messenger, "com.obledex.pods/techpro/data").setMethodCallHandler(this);
    }

    @Override
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void reattachToActivity(ActivityPluginBinding binding) {
    }

    @Override
    public void attachToActivity(ActivityPluginBinding binding) {
        this.activity = binding.getActivity();
        // Without this registration, onActivityResult is never called; setActivity alone does not
        // register it.
        binding.addActivityResultListener(this);
    }

    @Override
    public void releaseActivity(Activity activity) {

    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        final HashMap<String, Object> arguments = (HashMap<String, Object>) call.arguments();

        switch (call.method) {
            case "makePayment":
                makePayment(arguments, result);
                break;
            case "getCardDetails":
                getCardDetails(arguments, result);
                break;
            case "getUPIMethods":
                getUpiMethods(arguments, result);
                break;
            default:
                result.error("TECHPRO_ERROR", "Implementation not found!", null);
        }
    }
}
