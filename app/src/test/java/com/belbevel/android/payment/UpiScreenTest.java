/*
 * Drives PaymentModesActivity under Robolectric through its UPI flows against a GatewayServer
 * started for each test: paying through an installed UPI app, collect requests on a typed or
 * merchant-given VPA with gateway status polls, Google Pay, and the saved-VPA vault. The start
 * helper builds the activity from a checkout and a requested mode and waits until it shows its
 * mode list or UPI layout, or finishes. The other helpers read the result from the same activity:
 * nextStarted for the launched payment intent, status for the final transaction code, and logged
 * for the gateway's log events by label. The screen field is shared between starts, so each test
 * must call start at least once before the @After teardown uses it.
 */
package com.belbevel.android.payment;

import static com.belbevel.android.payment.PaymentScreensTest.await;
import static com.belbevel.android.payment.PaymentScreensTest.checkout;
import static com.belbevel.android.payment.PaymentScreensTest.id;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.belbevel.android.payment.model.Checkout;
import com.belbevel.gateway.GatewayServer;
import com.google.android.apps.nbu.paisa.inapp.client.api.PaymentsClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

/** The UPI screen (UPIFragment) in the payment-modes screen, against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpiScreenTest {
    /**
     * Package of the fake UPI app; installUpiApp registers a handler activity under it, and the
     * pinned-app test expects the intent to target it.
     */
    static final String APP = "in.example.upiapp";
    private GatewayServer gateway;
    private PaymentModesActivity host;
    /**
     * Controller of the activity currently on screen; start replaces it and the teardown finishes
     * it, so it must not be null when the test ends.
     */
    private org.robolectric.android.controller.ActivityController<PaymentModesActivity> screen;

    @Before
    public void startGateway() throws IOException {
        // A fresh gateway for each test, so orders marked paid and log events never carry over
        // between tests.
        gateway = PaymentScreensTest.gateway();
    }

    @After
    public void stopGateway() {
        // The activity is taken through pause, stop and destroy before the gateway stops; a test
        // that never called start would fail here on a null screen.
        screen.pause().stop().destroy();
        gateway.stop();
    }

    /** Installs an app that handles upi:// links. */
    public static void installUpiApp(String pkg) {
        ComponentName activity = new ComponentName(pkg, pkg + ".Pay");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("upi");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    private void start(Checkout checkout, String mode) {
        // Mutates the caller's checkout, so a checkout started twice, as in the vault test, keeps
        // INR.
        checkout.setTransactionCurrency("INR");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentModesActivity.class)
                .putExtra("checkoutData", checkout).putExtra("belbevel.payment.requestedPaymentMode", mode);
        if (screen != null) {
            // the screen closed: its fragment leaves the bus
            screen.pause().stop().destroy();
        }
        // setup() runs create, start and resume, so the fragment chosen by the requested mode is
        // attached before the wait.
        screen = Robolectric.buildActivity(PaymentModesActivity.class, intent).setup();
        host = screen.get();
        // Any one of three outcomes ends the wait: the activity finished at once (e.g. an error
        // result), the full mode list got its adapter, or the UPI layout is present.
        await(() -> host.isFinishing() || ((ListView) view("belbevel_modes_list")).getAdapter() != null || view("belbevel_lyt_upi") != null);
    }

    private <T extends View> T view(String name) {
        return host.findViewById(id(name, "id"));
    }

    /** Taps item pos of a grid. */
    private void tap(String grid, int pos) {
        RecyclerView list = view(grid);
        // A RecyclerView binds view holders only after measure and layout, so without this
        // findViewHolderForAdapterPosition returns null; the fixed 1000×1000 bounds mean only
        // positions laid out in that area can be tapped.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        list.findViewHolderForAdapterPosition(pos).itemView.performClick();
    }

    private ShadowActivity.IntentForResult nextStarted() {
        // peek waits without consuming; the get that follows removes the intent, so the next call
        // sees the next started activity.
        await(() -> shadowOf(host).peekNextStartedActivityForResult() != null);
        return shadowOf(host).getNextStartedActivityForResult();
    }

    private String status() {
        // Reads the checkout the activity put in its result and follows it down to the transaction
        // status code; it needs a result intent carrying "checkoutData".
        return ((Checkout) shadowOf(host).getResultIntent().getSerializableExtra("checkoutData")).getMerchantResponsePayload()
                .getPaymentMethod().getPaymentTransaction().getStatusCode();
    }

    @Test
    public void payThroughAUpiAppThatFails() {
        // Installed before start so the app list built for the UPI screen includes it.
        installUpiApp(APP);
        start(checkout("M1", null), null);
        ListView modes = view("belbevel_modes_list");
        // The mode list has UPI at position 4; the click passes position 4 and id 4 with no row
        // view.
        assertEquals("UPI", modes.getAdapter().getItem(4));
        modes.performItemClick(null, 4, 4);
        // With one UPI app installed, tile 0 is that app.
        tap("belbevel_rv_intent_apps", 0);
        ShadowActivity.IntentForResult upi = nextStarted();
        assertEquals(APP, upi.intent.getPackage());
        assertTrue(upi.intent.getDataString(), upi.intent.getDataString().startsWith("upi://pay?pn=Obledex Games&pa=obledex@okbank&mc=5816&tr=TPS"));
        // The app answers RESULT_OK but with Status FAILURE; the screen still finishes with
        // RESULT_OK, and the failure shows only in the status code "0399".
        shadowOf(host).receiveResult(upi.intent, Activity.RESULT_OK, new Intent().putExtra("Status", "FAILURE"));
        await(host::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(host).getResultCode());
        assertEquals("0399", status());
    }

    private Checkout merchant(String token, String vpa) {
        Checkout checkout = checkout("M1", token);
        checkout.setConsumerVPA(vpa);
        return checkout;
    }

    private long logged(String label) {
        // Counts log lines containing the exact fragment "label":"<label>"; for "UPI:SV" the
        // closing quote keeps "UPI:SVAbort" entries out of the count.
        return gateway.log().stream().filter(event -> event.contains("\"label\":\"" + label + "\"")).count();
    }

    /** Types vpa for the handler at pos (with its "@psp" label) and pays. */
    private void payWithVpa(int handler, String vpa) {
        // The order matters: the VPA button shows the handler grid, the tapped handler supplies
        // the suffix, then the typed text and the pay click start the check.
        view("belbevel_btn_VPA").performClick();
        tap("belbevel_rv_upi", handler);
        ((EditText) view("belbevel_edt_VPA")).setText(vpa);
        view("belbevel_upi_pay_btn").performClick();
    }

    @Test
    public void merchantCollectValidatesTheVpaThenPollsUntilPaidOrTheLimit() {
        // The first collect uses a VPA that the gateway rejects, so the activity ends with
        // RESULT_ERROR, code ERROR_BELBEVEL_011 and the gateway's message, without any poll.
        start(merchant("2010", "payer@bank"), "UPICollect");
        await(host::isFinishing);
        assertEquals(PaymentActivity.RESULT_ERROR, shadowOf(host).getResultCode());
        assertEquals("ERROR_BELBEVEL_011", shadowOf(host).getResultIntent().getStringExtra("error_code"));
        assertEquals("VPA payer@bank not found", shadowOf(host).getResultIntent().getStringExtra("error_description"));

        // Marks ORD7 paid at the gateway, so the next two collects find it paid on their status
        // polls and end with "0300".
        gateway.setPaid("ORD7");
        start(merchant("2010", "payer@okbank"), "UPICollect");
        await(host::isFinishing);
        assertEquals("0300", status());
        // a handler with several suffixes: the VPA ends with its second one
        start(merchant("2040", "payer@ibl"), UPIFragment.FRAGMENT_TAG);
        await(host::isFinishing);
        assertEquals("0300", status());

        Checkout unpaid = merchant("2010", "payer@okbank");
        // ORD8 is never marked paid, so polling runs until its limit.
        unpaid.setTransactionIdentifier("ORD8");
        // Baseline taken because the earlier starts in this test already logged "UPI:SV" events;
        // the later check counts only this collect's polls.
        long polls = logged("UPI:SV");
        start(unpaid, "UPICollect");
        await(host::isFinishing);
        // 27 polls after the first, then the abort: unpaid
        assertEquals("0399", status());
        // The abort is logged after the activity has finished, so the test waits for it before
        // counting polls.
        await(() -> logged("UPI:SVAbort") == 1);
        assertEquals(28, logged("UPI:SV") - polls);
    }

    @Test
    public void merchantAppPaymentPendingPollsUntilItsTimeout() {
        Checkout checkout = merchant("3090", "");
        // The app package comes from the merchant's UPI parameters rather than from a tapped tile,
        // and no handler is installed here, yet the intent still targets APP.
        com.belbevel.android.payment.model.request.UPIDTO app = new com.belbevel.android.payment.model.request.UPIDTO();
        app.setPackageName(APP);
        checkout.setMerchantAdditionalParamsUPIDTO(app);
        // With this timeout value, the test expects six "UPI:SV" events in total after a PENDING
        // answer.
        checkout.setMerchantAdditionalParamsUpiTimeout("50");
        start(checkout, "UPIIntent");
        ShadowActivity.IntentForResult upi = nextStarted();
        assertEquals(APP, upi.intent.getPackage());
        shadowOf(host).receiveResult(upi.intent, Activity.RESULT_OK, new Intent().putExtra("Status", "PENDING"));
        await(host::isFinishing);
        // A PENDING answer finishes the activity with RESULT_PENDING at once, while status polls
        // go on being logged afterwards.
        assertEquals(PaymentActivity.RESULT_PENDING, shadowOf(host).getResultCode());
        await(() -> logged("UPI:SV") == 6);
    }

    @Test
    public void merchantBankCodeOfTheAppsOpensAnyUpiAppAndLeavingEndsThePolls() {
        installUpiApp(APP);
        start(merchant("3090", ""), UPIFragment.FRAGMENT_TAG);
        ShadowActivity.IntentForResult upi = nextStarted();
        // no app tapped: none is pinned
        assertNull(upi.intent.getPackage());
        assertTrue(upi.intent.getDataString(), upi.intent.getDataString().startsWith("upi://pay?pn=Obledex Games&pa=obledex@okbank"));
        shadowOf(host).receiveResult(upi.intent, Activity.RESULT_OK, new Intent().putExtra("Status", "PENDING"));
        // One poll is logged after the PENDING answer; the next one is still scheduled when the
        // screen is replaced.
        await(() -> logged("UPI:SV") == 1);
        // the screen left while the next status poll waits
        start(checkout("M1", null), null);
        // Advances the main looper clock by 30 seconds; the count must still be 1, which shows the
        // destroyed screen's scheduled poll never ran.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30));
        await(() -> true);
        assertEquals(1, logged("UPI:SV"));
    }

    private int apps() {
        // Number of UPI app tiles in the intent-apps grid.
        return ((RecyclerView) view("belbevel_rv_intent_apps")).getAdapter().getItemCount();
    }

    @Test
    public void amazonPayUpiIsListedOnceStorageIsAnsweredAndWhenItsIconCannotBeHad() {
        android.content.pm.PackageInfo amazon = new android.content.pm.PackageInfo();
        amazon.packageName = "in.amazon.upi";
        amazon.applicationInfo = new android.content.pm.ApplicationInfo();
        amazon.applicationInfo.packageName = amazon.packageName;
        amazon.applicationInfo.nonLocalizedLabel = "Amazon Pay UPI";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(amazon);
        installUpiApp(amazon.packageName);
        start(checkout("M1", null), UPIFragment.FRAGMENT_TAG);
        // While the storage permission request is unanswered, the grid stays empty.
        assertEquals(0, apps());
        // storage denied: the screen's request is answered, the app shows with its own icon
        ShadowActivity.PermissionsRequest ask = shadowOf(host).getLastRequestedPermission();
        // Answers the activity's own request code with a denial, calling the callback directly
        // rather than through a permission dialog.
        host.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[] {android.content.pm.PackageManager.PERMISSION_DENIED});
        assertEquals(1, apps());
        // granted: the gateway has no icon to download, on this start and the next
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (int i = 0; i < 2; i++) {
            start(checkout("M1", null), UPIFragment.FRAGMENT_TAG);
            await(() -> apps() == 1);
        }
    }

    @Test
    public void typedVpaIsCheckedSavedAndPaidAgainFromTheVault() {
        Checkout first = checkout("M1", null);
        // The same checkout, with consumer C1, is started again later to read the vault that this
        // payment fills.
        first.setConsumerIdentifier("C1");
        start(first, null);
        ((ListView) view("belbevel_modes_list")).performItemClick(null, 4, 4);
        // no UPI app installed: only the VPA handlers
        assertEquals(View.GONE, view("belbevel_btn_apps").getVisibility());
        assertEquals(View.VISIBLE, view("belbevel_rv_upi").getVisibility());
        // Three rejections in order: "p" with handler 1 is refused as an incomplete VPA, "payer"
        // with handler 2 asks for a bank, and "payer@nobank" with handler 0 reaches the gateway
        // and is refused.
        payWithVpa(1, "p");
        assertEquals("Kindly enter your registered VPA to proceed.", ShadowToast.getTextOfLatestToast());
        payWithVpa(2, "payer");
        assertEquals("Kindly select bank to proceed.", ShadowToast.getTextOfLatestToast());
        payWithVpa(0, "payer@nobank");
        // This toast comes after the gateway's reply, not on the click, so it is awaited.
        await(() -> "VPA payer@nobank not found".equals(ShadowToast.getTextOfLatestToast()));

        gateway.setPaid("ORD7");
        // one payment: ticked before the pay click (a second click would start a second collect and its timer)
        ((android.widget.CheckBox) view("belbevel_chk_save_vpa")).setChecked(true);
        // Handler 1 turns "payer" into "payer@okbank", which the vault's first row shows below.
        payWithVpa(1, "payer");
        await(host::isFinishing);
        assertEquals("0300", status());

        start(first, UPIFragment.FRAGMENT_TAG);
        ListView vault = view("belbevel_list");
        assertEquals("payer@okbank", ((android.widget.TextView) vault.getAdapter().getView(0, null, vault)).getText().toString());
        // Tapping the saved VPA opens a dialog whose pay button starts the payment.
        vault.performItemClick(null, 0, 0);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.findViewById(id("belbevel_card_vault_pay_btn", "id")).performClick();
        await(host::isFinishing);
        assertEquals("0300", status());
    }

    @Test
    public void googlePayRunsOnlyWhenReadyAndCancelAborts() {
        start(checkout("M1", null), UPIFragment.FRAGMENT_TAG);
        // Handler 3 with an empty VPA takes the Google Pay path; the logged "button:UPISubmit"
        // event shows the click reached the gateway.
        payWithVpa(3, "");
        await(() -> logged("button:UPISubmit") == 1);
        // Runs everything posted to the main looper before checking that no activity was started.
        shadowOf(Looper.getMainLooper()).idle();
        // Google Pay not installed: not ready, nothing opens
        assertNull(shadowOf(host).peekNextStartedActivityForResult());
        assertTrue(!host.isFinishing());

        android.content.pm.PackageInfo googlePay = new android.content.pm.PackageInfo();
        googlePay.packageName = PaymentsClient.GOOGLE_PAY_PACKAGE;
        // Installing a package under the client's Google Pay package name makes the next pay click
        // launch ACTION_PAY with a paymentDataRequest that names the merchant's payee VPA.
        shadowOf(host.getPackageManager()).installPackage(googlePay);
        view("belbevel_upi_pay_btn").performClick();
        ShadowActivity.IntentForResult pay = nextStarted();
        assertEquals(PaymentsClient.ACTION_PAY, pay.intent.getAction());
        assertTrue(pay.intent.getStringExtra("paymentDataRequest").contains("\"payeeVpa\":\"obledex@okbank\""));
        // A cancelled Google Pay result finishes the activity with status "0399".
        shadowOf(host).receiveResult(pay.intent, Activity.RESULT_CANCELED, null);
        await(host::isFinishing);
        assertEquals("0399", status());

        // the gateway unreachable: the error alert
        start(checkout("M1", null), UPIFragment.FRAGMENT_TAG);
        // Stopped after the screen has loaded, so only the pay click's request fails and the alert
        // title carries ERROR_BELBEVEL_100.
        gateway.stop();
        payWithVpa(3, "");
        await(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null
                && "ERROR_BELBEVEL_100".equals(String.valueOf(shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
    }
}
