/*
 * Checks how TechProPlugin, reached through the app's MainActivity and its Flutter engine, turns
 * the payment screen's results into replies on its channel. Every call shares one Result that
 * appends to replies, so a test reads answers by index or through lastReply. makePayment sends the
 * call and returns the intent started for result. A test then either runs PaymentModesActivity
 * against a local GatewayServer, or hands MainActivity a prepared result code and intent directly.
 * Other cases cover getUPIMethods, a method that gets no answer, and an unknown method.
 */
package com.obledex.pods.techpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.belbevel.android.payment.PaymentModesActivity;
import com.belbevel.android.payment.PaymentScreensTest;
import com.belbevel.android.payment.model.Checkout;
import com.belbevel.android.payment.model.response.ResponsePayload;
import com.belbevel.gateway.GatewayServer;
import com.google.gson.Gson;

import io.flutter.plugin.common.MethodChannel;
import io.solrelio.obledex.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** TechProPlugin on the app's channel, as the pods' host joins it, and the payment screen's results it reads. */
@RunWith(RobolectricTestRunner.class)
public class TechProPluginTest {
    private static final String CHANNEL = "com.obledex.pods/techpro/data";
    private MainActivity app;
    /**
     * Answers of every call in one test, in arrival order. Tests index into it, so an unexpected
     * extra reply would shift every later index.
     */
    private final List<Object> replies = new ArrayList<>();
    private final MethodChannel.Result result = new MethodChannel.Result() {
        @Override
        public void success(Object answer) {
            replies.add(answer);
        }

        @Override
        public void error(String code, String message, Object details) {
            // Flattened to "error " plus the code, so tests compare against strings such as "error
            // TECHPRO_ERROR".
            replies.add("error " + code);
        }

        @Override
        public void notImplemented() {
            replies.add("not implemented");
        }
    };

    @Before
    public void startApp() {
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void call(String method, HashMap<String, Object> args) {
        app.getFlutterEngine().getDartExecutor().invokeMethod(CHANNEL, method, args, result);
    }

    private Intent makePayment(String upiType) {
        HashMap<String, Object> options = new HashMap<>();
        // The key is spelled "upiPaymetType" exactly as shown. The value "upi_collect" leads to
        // the requested mode "UPICollect" on the started intent.
        options.put("upiPaymetType", upiType);
        options.put("vpaId", "payer@bank");
        HashMap<String, Object> args = new HashMap<>();
        args.put("merchantIdentifier", "M1");
        args.put("orderId", "ORD9");
        args.put("amount", "99.00");
        args.put("paymentOptionsData", options);
        call("makePayment", args);
        // The intent is taken from the activities MainActivity started for result, so it can be
        // run or answered by the test.
        return shadowOf(app).getNextStartedActivityForResult().intent;
    }

    @SuppressWarnings("unchecked")
    private String lastReply() {
        Map<String, Object> reply = (Map<String, Object>) replies.get(replies.size() - 1);
        // Joins status, errorCode, errorMessage and data with single spaces. An absent key prints
        // as null and an empty value leaves spaces side by side, so "success null null {" means no
        // error fields and data that starts a JSON object.
        return reply.get("status") + " " + reply.get("errorCode") + " " + reply.get("errorMessage") + " " + reply.get("data");
    }

    @Test
    public void makePaymentRunsThePaymentScreenAgainstTheGateway() throws Exception {
        Intent intent = makePayment("upi_collect");
        assertEquals(PaymentModesActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("UPICollect", intent.getStringExtra("belbevel.payment.requestedPaymentMode"));
        // The gateway is stopped in finally, so a failed assertion does not leave it running into
        // later tests.
        GatewayServer gateway = PaymentScreensTest.gateway();
        try {
            PaymentModesActivity screen = Robolectric.buildActivity(PaymentModesActivity.class, intent).setup().get();
            // Waits until the screen is finishing before its result is read.
            PaymentScreensTest.await(screen::isFinishing);
            // the UPI collect screen: the gateway knows no VPA at the handle "bank"
            assertEquals("ERROR_BELBEVEL_011", shadowOf(screen).getResultIntent().getStringExtra("error_code"));
            // The screen's own code and intent go back to MainActivity, which is what makes the
            // plugin answer.
            shadowOf(app).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
            assertEquals("failed    Payment Payment failed", lastReply());
        } finally {
            gateway.stop();
        }
    }

    @Test
    public void answersEachResultOfThePaymentScreen() {
        Checkout paid = new Checkout();
        paid.setMerchantResponsePayload(new Gson().fromJson("{merchantTransactionIdentifier:'ORD9',paymentMethod:"
                + "{paymentTransaction:{statusCode:'0300',amount:'99.00'}}}", ResponsePayload.class));
        Checkout unpaid = new Checkout();
        unpaid.setMerchantResponsePayload(new Gson().fromJson("{paymentMethod:{paymentTransaction:{statusCode:'0399'}}}", ResponsePayload.class));
        // Each row holds a result code, a data intent or null, and the expected start of
        // lastReply. The codes -2 and -4 lie outside RESULT_OK (-1) and RESULT_CANCELED (0). Here
        // -2 with ERROR_BELBEVEL_023 yields "Enter valid card details", -4 yields "Payment is
        // Pending", and a cancel yields "Payment canceled by user". Status code 0300 answers
        // success, while 0399 fails and comes back as errorCode.
        Object[][] cases = {
                {Activity.RESULT_OK, new Intent().putExtra("checkoutData", paid), "success null null {"},
                {Activity.RESULT_OK, new Intent().putExtra("checkoutData", unpaid), "failed 0399  Payment Payment failed"},
                {-2, new Intent().putExtra("error_code", "ERROR_BELBEVEL_023").putExtra("error_description", "x"), "failed  Enter valid card details Payment Payment failed"},
                {-2, new Intent().putExtra("error_code", "ERROR_BELBEVEL_021").putExtra("error_description", "x"), "failed    Payment Payment failed"},
                {Activity.RESULT_CANCELED, null, "failed  Payment canceled by user Payment Payment failed"},
                {-4, null, "failed  Payment is Pending Payment Payment failed"},
                {Activity.RESULT_OK, new Intent().putExtra("checkoutData", new Checkout()), "failed   Payment Payment failed"},
                {-2, null, "failed    Payment Payment failed"}};
        for (Object[] c : cases) {
            // A fresh makePayment per row gives each result its own pending call, so each row adds
            // one reply.
            shadowOf(app).receiveResult(makePayment("upi_intent"), (Integer) c[0], (Intent) c[1]);
            assertTrue(lastReply(), lastReply().startsWith((String) c[2]));
        }
        // replies.get(0) is the first row, the paid checkout. Its data is a JSON string in which
        // merchantTransactionIdentifier ORD9 comes back under orderId, along with the amount
        // 99.00.
        String paidData = (String) ((Map<?, ?>) replies.get(0)).get("data");
        assertTrue(paidData, paidData.contains("\"orderId\":\"ORD9\"") && paidData.contains("\"amount\":\"99.00\""));

        int answered = replies.size();
        call("getCardDetails", new HashMap<>());
        // getCardDetails gets neither a value nor an error, so the count of replies is unchanged.
        assertEquals(answered, replies.size());
        call("refund", new HashMap<>());
        // An unknown method answers error code TECHPRO_ERROR rather than notImplemented.
        assertEquals("error TECHPRO_ERROR", replies.get(answered));
    }

    @Test
    public void getUPIMethodsAnswersTheInstalledUpiApps() {
        HashMap<String, Object> args = new HashMap<>();
        args.put("merchantIdentifier", "M1");
        call("getUPIMethods", args);
        // With no UPI app installed, the response is an empty list, not an error.
        assertEquals("{response=[]}", replies.get(0).toString());
        com.belbevel.android.payment.UpiScreenTest.installUpiApp("in.example.upiapp");
        call("getUPIMethods", args);
        Map<?, ?> upiApp = (Map<?, ?>) ((List<?>) ((Map<?, ?>) replies.get(1)).get("response")).get(0);
        assertEquals("in.example.upiapp", upiApp.get("packageName"));
        // appIcon is Base64 text that decodes to a non-empty byte array.
        assertTrue(android.util.Base64.decode((String) upiApp.get("appIcon"), 0).length > 0);
        call("getUPIMethods", new HashMap<>());
        // Without merchantIdentifier the call fails with code TECHPROCESS_ERROR, a different code
        // from the one the unknown method gets.
        assertEquals("error TECHPROCESS_ERROR", replies.get(2));
    }
}
