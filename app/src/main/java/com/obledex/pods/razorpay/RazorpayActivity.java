/*
 * Runs a single payment screen. onCreate reads the serialized arguments map from the launching
 * intent, builds checkout from its apiKey, hooks the layout's payment_webview and two custom web
 * clients into it, then calls startPayment. startPayment turns the map into a JSON payload and
 * passes it to checkout.T. The second callback of checkout.T shows the web view and calls
 * checkout.V, and the callbacks of checkout.V end the activity. finishWithData returns result code
 * 1 with a map; finishWithMessage and the catch blocks return RESULT_CANCELED with a string, both
 * under the extra paymentResultData.
 */
package com.obledex.pods.razorpay;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.obledex.pods.R;
import com.razorpay.c1;
import com.razorpay.n0;
import com.razorpay.p0;
import com.razorpay.q0;
import com.razorpay.r0;
import com.razorpay.s0;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RazorpayActivity extends Activity  {


    private WebView webView;




    /**
     * Stays null until onCreate assigns it, which is why the result and permission forwarders
     * check it before use.
     */
    q0 checkout = null;

    private void configureWebView(Activity activity) {
        try {
            // If this lookup or checkout.N throws, the error is only logged and setup goes on with
            // the clients below.
            webView = activity.findViewById(R.id.payment_webview);

            // to customize the webview
            checkout.N(webView);
        } catch (Exception e) {
            Log.e("RAZORPAY", e.getMessage());
        }

        // set our own client to override callbacks
        s0 customClient = new s0(checkout) {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                Log.d("TAG", "Custom client onPageFinished");
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                Log.d("TAG", "Custom client onPageStarted");
            }
        };

        checkout.O(customClient);

       
        // The override calls the parent method and adds nothing of its own.
        r0 chromeClient = new r0(checkout) {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

            }
        };

        checkout.M(chromeClient);
    }

    /**
     * Used on every failure path, so the caller gets RESULT_CANCELED with a plain string under
     * paymentResultData.
     */
    private void finishWithMessage(String message){
        Intent intent = new Intent();
        intent.putExtra("paymentResultData",message);
        this.setResult(RESULT_CANCELED,intent);

        finish();
    }

    /**
     * Code 1 equals Activity.RESULT_FIRST_USER, and the plugin treats only that code as success.
     * It reads the extra back as a map, so the value must be Serializable, which a HashMap is.
     */
    private void finishWithData(Map<String, Object> messageDataMap){
        Intent intent = new Intent();
        intent.putExtra("paymentResultData",(Serializable) messageDataMap);
        this.setResult(1,intent);
        finish();
    }

    /**
     * The String casts run outside the try block, so a non-string value such as a numeric amount
     * throws ClassCastException up to onCreate's catch, which finishes the screen with the
     * message.
     */
    public void startPayment(Map<String,Object> paymentData) {
        final String paymentMethod = (String) paymentData.get("paymentMethod");
        final String orderId = (String) paymentData.get("orderId");
        final String amount = (String) paymentData.get("amount");
        final String email = (String) paymentData.get("email");
        final String phone = (String) paymentData.get("phone");
        final String upi = (String) paymentData.get("upi");
        final String upiPaymentPackage = (String) paymentData.get("upiPaymentPackage");
        final String upiId = (String) paymentData.get("upiId");


        // Final so that the anonymous callbacks can hand the same payload to checkout.V.
        final JSONObject payload = new JSONObject();
        try {
            payload.put("currency", "INR");
            payload.put("order_id", orderId);
            payload.put("amount", amount);
            payload.put("email", email);
            payload.put("contact", phone);
            payload.put("method", paymentMethod);


            // intent flow hands the payment to the chosen UPI app, otherwise the VPA is used
            if (upi != null && upi.equals("intent") ){
                payload.put("upi_app_package_name", upiPaymentPackage);
                payload.put("_[flow]", "intent");
            }else {
                // Any upi value other than exactly "intent", including null, takes this branch.
                // JSONObject.put with a null value removes the key, so vpa is left out when upiId
                // is absent.
                payload.put("vpa", upiId);
            }

            Log.d("RAZORPAY", payload.toString());

            checkout.T(payload, new c1() {
                @Override
                public void a(Map<String, String> redirectUrlMap) {
                    // Example: a map {url=x} produces the text "Exception:{url=x}".
                    String message =  "Exception:" + redirectUrlMap.toString();
                    finishWithMessage(message);
                }
                @Override
                public void b() {
                    try {
                        // The view is shown just before checkout.V and hidden again in both of its
                        // callbacks.
                        webView.setVisibility(View.VISIBLE);
                        checkout.V(payload, new p0() {
                            @Override
                            public void a(String razorpayPaymentId, n0 paymentInfo) {
                               webView.setVisibility(View.GONE);
                                Map<String, Object> messageDataMap = new HashMap<>();
                               // The values come from paymentInfo rather than the
                               // razorpayPaymentId argument, and status is always the fixed text
                               // "paid".
                               messageDataMap.put("paymentId", paymentInfo.b());
                               messageDataMap.put("signature", paymentInfo.c());
                               messageDataMap.put("orderId", paymentInfo.a());
                                messageDataMap.put("status", "paid");

                               finishWithData(messageDataMap);
                            }

                            @Override
                            public void b(int code, String response, n0 paymentInfo) {
                                webView.setVisibility(View.GONE);
                                // The integer code is dropped, so only the response text reaches
                                // the caller.
                                finishWithMessage(response.toString());
                            }
                        });
                    } catch (Exception e) {
                        String message = "Exception:" + e.toString();
                        finishWithMessage(message);
                    }
                }
            });
        }
        catch (Exception e){
            // Covers failures while building the payload or calling checkout.T. It does the same
            // as finishWithMessage, but with its own error prefix.
            Intent intent = new Intent();
                    intent.putExtra("paymentResultData","Error in submitting payment details"+e.toString());
                    this.setResult(RESULT_CANCELED,intent);

            finish();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (checkout != null) {
            // Passes every activity result on to checkout.
            checkout.x(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (checkout != null) {
            checkout.U(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the screen closes only through finishWithMessage, with
        // RESULT_CANCELED and the text "Back Pressed".
        checkout.y();
        webView.setVisibility(View.GONE);
        finishWithMessage("Back Pressed");
    }



    /**
     * Order matters. The layout must be set before configureWebView looks up payment_webview, and
     * checkout must exist before configureWebView and startPayment use it. An error here finishes
     * the screen with its message.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.razorpay_activity);


            try {

                   Intent intent = this.getIntent();
                    // The plugin stores a HashMap under "arguments". If the extra is missing,
                    // arguments is null and the get call throws into the catch below.
                    HashMap<String, Object> arguments = (HashMap<String, Object>) intent.getSerializableExtra("arguments");
                    String apiKey = (String) arguments.get("apiKey");

                    checkout = new q0(this, apiKey);

                    configureWebView(RazorpayActivity.this);
                    startPayment(arguments);

            }catch (Exception e){
                Log.e("RAZORPAY_ERROR", String.valueOf(e));
                finishWithMessage("Exception:" + e);
            }



    }

    /**
     * Adds nothing beyond the superclass call.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);


    }
}
