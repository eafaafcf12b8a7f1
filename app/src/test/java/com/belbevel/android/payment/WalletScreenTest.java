/*
 * Drives PaymentModesActivity through its wallet payments against a GatewayServer started for each
 * test. An ordinary wallet opens a web activity whose URL and form body the test posts itself.
 * Amazon Pay is reached through the PayWithAmazon class, whose answer is set by answerNext before
 * the screen starts. start destroys the previous activity, builds a new one and waits for the list
 * it needs, or for the end. click picks a row by its text or bank name, and payAmazon and error
 * read the finished activity's result.
 */
package com.belbevel.android.payment;

import static com.belbevel.android.payment.PaymentScreensTest.await;
import static com.belbevel.android.payment.PaymentScreensTest.id;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.amazon.pwain.sdk.PayWithAmazon;
import com.belbevel.android.payment.model.Checkout;
import com.belbevel.android.payment.model.response.pmi.BankEntry;
import com.belbevel.gateway.GatewayServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The wallet screen in the payment-modes screen: an ordinary wallet at its bank page, Amazon Pay through its SDK. */
@RunWith(RobolectricTestRunner.class)
public class WalletScreenTest {
    private GatewayServer gateway;
    /**
     * Current activity controller; start replaces it, and the teardown needs it set, so each test
     * calls start.
     */
    private ActivityController<PaymentModesActivity> screen;
    private PaymentModesActivity host;

    @Before
    public void startGateway() throws IOException {
        gateway = PaymentScreensTest.gateway();
    }

    @After
    public void stop() {
        gateway.stop();
        screen.destroy();
    }

    private static Checkout checkout(String currency, String token) {
        // Merchant "M1" with an optional token; only the currency differs between tests, e.g.
        // "USD" for the refused payment.
        Checkout checkout = PaymentScreensTest.checkout("M1", token);
        checkout.setTransactionCurrency(currency);
        return checkout;
    }

    /** Starts the payment-modes screen (a previous one ends) and waits for its list, or its end. */
    private ListView start(Checkout checkout, String mode) {
        if (screen != null) {
            screen.destroy();
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentModesActivity.class)
                .putExtra("checkoutData", checkout).putExtra("belbevel.payment.requestedPaymentMode", mode);
        screen = Robolectric.buildActivity(PaymentModesActivity.class, intent).setup();
        host = screen.get();
        // Without a mode the full mode list is shown; with one, the chosen fragment's
        // "belbevel_list".
        String list = mode == null ? "belbevel_modes_list" : "belbevel_list";
        // && binds tighter than ||, so the wait ends when the activity finishes, or when the list
        // exists and has an adapter.
        await(() -> host.isFinishing() || host.findViewById(id(list, "id")) != null
                && ((ListView) host.findViewById(id(list, "id"))).getAdapter() != null);
        // Returns null when the activity finished without showing the list; payAmazon checks
        // isFinishing before using it.
        return host.findViewById(id(list, "id"));
    }

    private void click(ListView list, String label) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A row matches when its item equals the label, or when it is a BankEntry whose bank
            // name equals the label; the first match is clicked, and no match raises
            // AssertionError.
            if (list.getAdapter().getItem(i).equals(label) || list.getAdapter().getItem(i) instanceof BankEntry
                    && ((BankEntry) list.getAdapter().getItem(i)).getBankName().equals(label)) {
                // Passes the row view from the adapter so the click listener gets a real view at
                // position i.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no " + label);
    }

    private int payAmazon(Checkout checkout, PayWithAmazon.Answer answer) {
        PayWithAmazon.answerNext(answer);
        ListView wallets = start(checkout, AmazonPayWalletFragment.FRAGMENT_TAG);
        // A refused payment can finish the activity before any list is clicked.
        if (!host.isFinishing()) {
            click(wallets, "Amazon Pay");
        }
        await(host::isFinishing);
        return shadowOf(host).getResultCode();
    }

    private String error() {
        Intent result = shadowOf(host).getResultIntent();
        // Joins code and description with one space, e.g. "05 Payment declined".
        return result.getStringExtra("error_code") + " " + result.getStringExtra("error_description");
    }

    private static String post(String url, String body) throws IOException {
        // setDoOutput makes this a POST with the UTF-8 body; the whole response is read as UTF-8,
        // and for an HTTP error status getInputStream throws IOException.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void walletsListSearchAndPayAtTheBankPage() throws IOException {
        // Opens the wallet list by tapping "Wallets" in the full mode list.
        click(start(checkout("INR", null), null), "Wallets");
        ListView wallets = host.findViewById(id("belbevel_list", "id"));
        assertEquals(5, wallets.getAdapter().getCount());
        ((EditText) host.findViewById(id("belbevel_et_search_bank", "id"))).setText("metro");
        wallets = host.findViewById(id("belbevel_list", "id"));
        assertEquals(3, wallets.getAdapter().getCount());
        // Marked paid before the bank page, so the status check after the web activity returns
        // finds ORD7 paid.
        gateway.setPaid("ORD7");
        click(wallets, "Metro Money");
        await(() -> shadowOf(host).peekNextStartedActivityForResult() != null);
        Intent web = shadowOf(host).getNextStartedActivityForResult().intent;
        // Posts the web activity's own URL and body to the gateway and checks the bank page it
        // returns.
        assertTrue(post(web.getStringExtra("web_url"), web.getStringExtra("req_load_type_param")).contains("Bank 720"));
        // Submits the bank form for ORD7, then hands the web activity's RESULT_OK back to the
        // screen.
        post(gateway.url() + "bank/submit", "txn=ORD7");
        shadowOf(host).receiveResult(web, Activity.RESULT_OK, null);
        await(host::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(host).getResultCode());
        Checkout result = (Checkout) shadowOf(host).getResultIntent().getSerializableExtra("checkoutData");
        assertEquals("0300", result.getMerchantResponsePayload().getPaymentMethod().getPaymentTransaction().getStatusCode());

        // left at the bank page: pending
        click(start(checkout("INR", null), AmazonPayWalletFragment.FRAGMENT_TAG), "City Wallet");
        await(() -> shadowOf(host).peekNextStartedActivityForResult() != null);
        shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        await(host::isFinishing);
        assertEquals(PaymentActivity.RESULT_PENDING, shadowOf(host).getResultCode());
    }

    @Test
    public void amazonPayPaysThroughTheSdkAndTheStatusCheck() {
        gateway.setPaid("ORD7");
        // With ORD7 paid, an SDK answer of PAID passes the gateway check, so the result carries
        // ORD7 and "0300".
        assertEquals(Activity.RESULT_OK, payAmazon(checkout("INR", null), PayWithAmazon.Answer.PAID));
        Checkout result = (Checkout) shadowOf(host).getResultIntent().getSerializableExtra("checkoutData");
        assertEquals("ORD7", result.getMerchantResponsePayload().getMerchantTransactionIdentifier());
        assertEquals("0300", result.getMerchantResponsePayload().getPaymentMethod().getPaymentTransaction().getStatusCode());
    }

    @Test
    public void amazonPayRefusalsDeclinesAndCancelEndThePayment() {
        // signing refused (not "0300")
        assertEquals(PaymentActivity.RESULT_ERROR, payAmazon(checkout("USD", null), PayWithAmazon.Answer.DECLINED));
        assertEquals("0399 Amazon Pay takes INR only", error());
        // the SDK's success that the gateway cannot verify: nothing was paid
        assertEquals(PaymentActivity.RESULT_ERROR, payAmazon(checkout("INR", null), PayWithAmazon.Answer.PAID));
        assertEquals("ERROR_BELBEVEL_026 Payment not received", error());
        // declined by the payer; cancelled, merchant-initiated with the Amazon Pay token
        assertEquals(PaymentActivity.RESULT_ERROR, payAmazon(checkout("INR", null), PayWithAmazon.Answer.DECLINED));
        assertEquals("05 Payment declined", error());
        // A cancel with token "11980" ends with RESULT_CANCELED rather than RESULT_ERROR.
        assertEquals(Activity.RESULT_CANCELED, payAmazon(checkout("INR", "11980"), PayWithAmazon.Answer.CANCELLED));
    }
}
