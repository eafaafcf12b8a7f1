/*
 * Robolectric tests that drive PaymentModesActivity against a local GatewayServer whose URL is set
 * in the app's manifest metadata. Each test starts the screen with a Checkout and an optional
 * requested mode, then waits with await until PaymentService's OkHttp dispatcher, the AsyncTask
 * serial executor and the main looper are all quiet. It clicks through the lists and plays the
 * bank page by posting to the gateway directly. It checks the host's result code and the status or
 * error code in its result intent.
 */
package com.belbevel.android.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.belbevel.android.payment.model.Checkout;
import com.belbevel.android.payment.service.PaymentService;
import com.belbevel.gateway.GatewayServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

/** The payment-modes screen and its cash-card, EMI and NEFT screens against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PaymentScreensTest {
    private GatewayServer gateway;
    /**
     * Each start call replaces the screen, destroying the old one first; stopGateway destroys the
     * last.
     */
    private ActivityController<PaymentModesActivity> screen;
    private PaymentModesActivity host;

    @Before
    public void startGateway() throws IOException {
        gateway = gateway();
    }

    /** The gateway stand-in on a free port, set as the app's gateway. */
    public static GatewayServer gateway() throws IOException {
        // Port 0 lets the system choose a free port, and url() reports the real address.
        GatewayServer gateway = new GatewayServer(0);
        Context app = RuntimeEnvironment.getApplication();
        // The gateway URL goes into the app's metadata under this key, so it is set before any
        // screen starts.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
                .putString("belbevel_gateway_url", gateway.url());
        return gateway;
    }

    @After
    public void stopGateway() {
        gateway.stop();
        screen.destroy();
    }

    /**
     * Ids are resolved by name at run time, so an unknown name gives 0 instead of failing to
     * compile.
     */
    static int id(String name, String type) {
        Context app = RuntimeEnvironment.getApplication();
        return app.getResources().getIdentifier(name, type, app.getPackageName());
    }

    /**
     * Runs the main looper until done with no gateway call (the event log's too) or AsyncTask (the VPA check) on its
     * way: runs what is due; while something is on its way, waits for it with the clock stopped; else moves the
     * clock to the next task (a timer).
     */
    public static void await(BooleanSupplier done) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // CLIENT is read reflectively so that its running and queued calls can be counted.
        Dispatcher calls = ReflectionHelpers.<OkHttpClient>getStaticField(PaymentService.class, "CLIENT").dispatcher();
        long end = System.currentTimeMillis() + 60000;
        for (main.idle(); ; main.idle()) {
            // an answer is posted before its call or task ends (AsyncTask's serial executor holds the task as mActive)
            boolean quiet = calls.runningCallsCount() + calls.queuedCallsCount() == 0
                    && ReflectionHelpers.getField(AsyncTask.SERIAL_EXECUTOR, "mActive") == null && main.isIdle();
            // done is asked only when everything is quiet, so a condition never sees the screen
            // between a request and its answer.
            if (quiet && done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The simulated clock moves only when nothing is pending, so a timer cannot fire
            // before a network answer; otherwise the thread parks 5 ms and polls again.
            if (quiet && !main.getNextScheduledTaskTime().isZero()) {
                main.runToNextTask();
            } else {
                LockSupport.parkNanos(5_000_000);
            }
        }
    }

    static Checkout checkout(String merchant, String token) {
        Checkout checkout = new Checkout();
        checkout.setMerchantIdentifier(merchant);
        checkout.setTransactionIdentifier("ORD7");
        checkout.setTransactionAmount("150.00");
        // With no token the merchant-initiated flag is N and the token is empty; with a token the
        // flag is Y.
        checkout.setTransactionMerchantInitiated(token == null ? "N" : "Y");
        checkout.setPaymentMethodToken(token == null ? "" : token);
        return checkout;
    }

    /**
     * Builds a fresh activity from the checkout and mode extras, then waits for an end state:
     * finishing, an alert, a list, the pay button or a started web view. It returns the modes list
     * when no mode is asked for, else the bank list, which can be null.
     */
    private ListView start(Checkout checkout, String mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentModesActivity.class)
                .putExtra("checkoutData", checkout).putExtra("belbevel.payment.requestedPaymentMode", mode);
        if (screen != null) {
            // the previous screen and its fragment leave the bus
            screen.destroy();
        }
        screen = Robolectric.buildActivity(PaymentModesActivity.class, intent).setup();
        host = screen.get();
        ListView modes = host.findViewById(id("belbevel_modes_list", "id"));
        await(() -> host.isFinishing() || alert() != null || modes.getAdapter() != null || host.findViewById(id("belbevel_list", "id")) != null
                || host.findViewById(id("belbevel_upi_pay_btn", "id")) != null || shadowOf(host).peekNextStartedActivityForResult() != null);
        return mode == null ? modes : host.findViewById(id("belbevel_list", "id"));
    }

    /** The alert on screen (not the loader), or null. */
    private static AlertDialog alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog extends AlertDialog, so the loader is excluded so that it is not taken
        // for an alert.
        return dialog == null || dialog instanceof ProgressDialog || !dialog.isShowing() ? null : dialog;
    }

    private static void click(ListView list, int position) {
        // The row view comes from the adapter, so the click listener gets a real view; position
        // also serves as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static String label(ListView list, int position) {
        return ((com.belbevel.android.payment.model.response.pmi.BankEntry) list.getAdapter().getItem(position)).getBankName();
    }

    /**
     * A plain HttpURLConnection POST outside the app's client, so await's dispatcher check never
     * counts it; the answer body is read as UTF-8.
     */
    private static String post(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Plays the bank page (and submits it when asked), then hands the web view's result to the host. */
    private Intent bankPage(boolean submit) throws IOException {
        await(() -> shadowOf(host).peekNextStartedActivityForResult() != null);
        Intent web = shadowOf(host).getNextStartedActivityForResult().intent;
        // The started intent must send a posturl load to the gateway's bank page; the test then
        // fetches that form itself.
        assertEquals(gateway.url() + "bank", web.getStringExtra("web_url"));
        assertEquals("posturl", web.getStringExtra("req_load_type"));
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        WebView view = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        String form = post(web.getStringExtra("web_url"), web.getStringExtra("req_load_type_param"));
        assertTrue(form, form.contains("action=\"/bank/submit\""));
        if (submit) {
            assertTrue(post(gateway.url() + "bank/submit", "txn=ORD7").contains("Returning"));
            // The return URL is fed straight to the page's web view client, and the page must
            // answer with RESULT_OK.
            shadowOf(view).getWebViewClient().onPageStarted(view, gateway.url() + "return?txn=ORD7", null);
            assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        }
        // The web view's result is delivered by hand, OK when submitted and CANCELED otherwise,
        // and the host must then finish.
        shadowOf(host).receiveResult(web, submit ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        await(host::isFinishing);
        return shadowOf(host).getResultIntent();
    }

    private static String status(Intent result) {
        // Follows the returned Checkout down to its transaction status code, for example 0300
        // after a paid cash card and 0399 after EMI.
        return ((Checkout) result.getSerializableExtra("checkoutData")).getMerchantResponsePayload()
                .getPaymentMethod().getPaymentTransaction().getStatusCode();
    }

    @Test
    public void cashCardListsSearchesAndPaysAtTheBank() throws IOException {
        ListView modes = start(checkout("M1", null), null);
        assertEquals(5, modes.getAdapter().getCount()); // cash cards, EMI, NEFT, wallets, UPI
        click(modes, 0);
        ListView banks = host.findViewById(id("belbevel_list", "id"));
        assertEquals("Popular CashCards", label(banks, 0));
        assertEquals(5, banks.getAdapter().getCount());
        ((EditText) host.findViewById(id("belbevel_et_search_bank", "id"))).setText("metro");
        // The list is looked up again after typing, not reused, and "metro" narrows its five rows
        // to three.
        banks = host.findViewById(id("belbevel_list", "id"));
        assertEquals(3, banks.getAdapter().getCount());
        // Marking ORD7 paid before the click makes the status 0300, and the first event logged is
        // the submit button.
        gateway.setPaid("ORD7");
        click(banks, 1);
        Intent result = bankPage(true);
        assertEquals(Activity.RESULT_OK, shadowOf(host).getResultCode());
        assertEquals("0300", status(result));
        assertTrue(gateway.log().get(0).contains("\"label\":\"button:CashCardsSubmit\""));
    }

    @Test
    public void emiPaymentEndsUnpaidAndNeftLeftAtTheBankIsPending() throws IOException {
        ListView banks = start(checkout("M1", null), EMIFragment.FRAGMENT_TAG);
        ((EditText) host.findViewById(id("belbevel_et_search_bank", "id"))).setText("coastal");
        banks = host.findViewById(id("belbevel_list", "id"));
        assertEquals("Coastal Bank EMI", label(banks, 0));
        click(banks, 0);
        assertEquals("0399", status(bankPage(true)));

        start(checkout("M1", null), NEFTFragment.FRAGMENT_TAG);
        host.findViewById(id("belbevel_upi_pay_btn", "id")).performClick();
        // A NEFT payment left at the bank without submitting ends with RESULT_PENDING.
        bankPage(false);
        assertEquals(PaymentActivity.RESULT_PENDING, shadowOf(host).getResultCode());
    }

    @Test
    public void gatewayErrorsEndThePaymentWithTheirCode() {
        // refused payment methods: an alert whose closing returns the error
        start(checkout("", null), null);
        AlertDialog alert = alert();
        assertEquals("ERROR_BELBEVEL_020", shadowOf(alert).getTitle().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the button's handler, which sets the host's error result.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PaymentActivity.RESULT_ERROR, shadowOf(host).getResultCode());
        assertEquals("ERROR_BELBEVEL_020", shadowOf(host).getResultIntent().getStringExtra("error_code"));

        // a "T" request on a bank the gateway does not know
        start(checkout("M1", "999"), CashCardFragment.FRAGMENT_TAG);
        // A token makes the request merchant-initiated, and the unknown bank ends the screen with
        // code 021.
        await(host::isFinishing);
        assertEquals("ERROR_BELBEVEL_021", shadowOf(host).getResultIntent().getStringExtra("error_code"));

        // the gateway unreachable
        ListView banks = start(checkout("M1", null), EMIFragment.FRAGMENT_TAG);
        // The gateway stops only after the list has loaded, so only the click's call fails, with
        // code 100.
        gateway.stop();
        click(banks, 0);
        await(() -> alert() != null);
        assertEquals("ERROR_BELBEVEL_100", shadowOf(alert()).getTitle().toString());
    }

    @Test
    public void noNetworkReachesTheUser() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        ListView modes = start(checkout("M1", null), null);
        click(modes, 2);
        // The network is cut after the screen has loaded, so only the pay click sees it, and the
        // alert keeps the screen open.
        shadowOf(manager).setActiveNetworkInfo(null);
        host.findViewById(id("belbevel_upi_pay_btn", "id")).performClick();
        AlertDialog alert = alert();
        assertEquals("No internet connection", shadowOf(alert).getMessage().toString());
        assertFalse(host.isFinishing());

        // The network is still off, so a fresh start fails at once with code 001.
        start(checkout("M1", null), null);
        assertEquals("ERROR_BELBEVEL_001", shadowOf(alert()).getTitle().toString());
    }
}
