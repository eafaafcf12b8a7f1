/*
 * The activity gets the gateway's payment methods once and keeps them in a retained fragment.
 * onCreate reuses them after recreation, or fetches them with a PMI request whose reply arrives in
 * onEvent(PmiResponseEvent). showModes then opens the requested mode's screen directly, or lists
 * the offered modes, and showMode swaps the chosen fragment into the container and hides the list.
 * Factory is separate and needs no network.
 */
package com.belbevel.android.payment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Base64;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.belbevel.android.payment.event.PmiResponseEvent;
import com.belbevel.android.payment.model.PaymentData;
import com.belbevel.android.payment.model.request.UPIDTO;
import com.belbevel.android.payment.model.response.UPIIntentResponse;
import com.belbevel.android.payment.model.response.pmi.BankGroup;
import com.belbevel.android.payment.model.response.pmi.PmiResponse;
import com.belbevel.android.payment.network.NetworkStateReceiver;

import org.greenrobot.eventbus.Subscribe;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The payment-modes screen: gets the payment methods that the gateway offers for the checkout ("checkoutData"),
 * then shows the screen of the requested mode ("belbevel.payment.requestedPaymentMode"), or the list of the
 * offered modes to pick from.
 */
public class PaymentModesActivity extends PaymentActivity {
    /**
     * The retained fragment is found again under this tag when the activity is recreated.
     */
    private static final String RETAINED_TAG = "belbevel.payment.retained";

    /**
     * It keeps the PaymentData set after the first fetch. When onCreate finds that data, no new
     * request is made.
     */
    private RetainedFragment retained;
    private PmiResponse pmiResponse;
    private ListView modesList;

    /** Looks up, without the network, the UPI apps installed that can pay ("upi://pay"): status "0" and the apps. */
    public static class Factory {
        public static UPIIntentResponse getUPIResponse(Activity activity, String merchantIdentifier, Object options) {
            PackageManager pm = activity.getPackageManager();
            List<UPIDTO> apps = new ArrayList<>();
            // One UPIDTO is made for each matching activity, so an app with several matching
            // activities appears more than once.
            for (ResolveInfo info : pm.queryIntentActivities(new Intent(Intent.ACTION_VIEW, Uri.parse("upi://pay")), PackageManager.MATCH_DEFAULT_ONLY)) {
                UPIDTO app = new UPIDTO();
                app.setPackageName(info.activityInfo.packageName);
                app.setName(info.loadLabel(pm).toString());
                Drawable icon = info.loadIcon(pm);
                // getIntrinsicWidth and getIntrinsicHeight return -1 for drawables without a size,
                // and createBitmap rejects sizes below 1, so each side is at least 1 px.
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, icon.getIntrinsicWidth()), Math.max(1, icon.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
                icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                icon.draw(new Canvas(bitmap));
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
                // NO_WRAP keeps the Base64 text on a single line.
                app.setBase64(Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
                apps.add(app);
            }
            return new UPIIntentResponse("0", apps);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(resourceId("belbevel_activity_payment_modes", "layout"));
        modesList = findViewById(resourceId("belbevel_modes_list", "id"));
        // commitNow attaches a new fragment at once, so it is in place before getData is read just
        // below.
        retained = (RetainedFragment) getSupportFragmentManager().findFragmentByTag(RETAINED_TAG);
        if (retained == null) {
            retained = new RetainedFragment();
            getSupportFragmentManager().beginTransaction().add(retained, RETAINED_TAG).commitNow();
        }
        if (retained.getData() != null) {
            pmiResponse = retained.getData().getPmiResponse();
            // If the framework has already restored a mode fragment into the container, only the
            // list is hidden. Otherwise showModes rebuilds the list from the stored response.
            if (getSupportFragmentManager().findFragmentById(resourceId("belbevel_fragment_container", "id")) == null) {
                showModes();
            } else {
                modesList.setVisibility(View.GONE);
            }
        } else if (!NetworkStateReceiver.isOnline(this)) {
            // Closing this alert ends the payment with -2.
            showAlertDialog(RESULT_ERROR, "ERROR_BELBEVEL_001", getString(resourceId("belbevel_no_internet", "string")));
        } else {
            showProgressLoader();
            serviceManager.callPMIRequest(checkout.getMerchantRequestPayload(), this);
        }
    }

    @Subscribe
    public void onEvent(PmiResponseEvent event) {
        hideProgressLoader();
        if (event.getResponse() == null) {
            // no code: the gateway was not reached
            String code = event.getError().getCode();
            // An empty code, for example "", becomes "ERROR_BELBEVEL_100".
            showAlertDialog(RESULT_ERROR, code.isEmpty() ? "ERROR_BELBEVEL_100" : code, event.getError().getDesc());
            return;
        }
        pmiResponse = event.getResponse();
        // The response is stored before showModes so that a recreated activity can reuse it.
        retained.setData(new PaymentData(pmiResponse));
        showModes();
    }

    private void showModes() {
        String requested = getIntent().getStringExtra("belbevel.payment.requestedPaymentMode");
        List<String> modes = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        // This array fixes the list order. The requested mode is matched before the offers check,
        // so it opens even when the gateway does not offer it. "UPIIntent" and "UPICollect" are
        // reached only when requested.
        for (String mode : new String[]{CashCardFragment.FRAGMENT_TAG, EMIFragment.FRAGMENT_TAG, NEFTFragment.FRAGMENT_TAG,
                AmazonPayWalletFragment.FRAGMENT_TAG, UPIFragment.FRAGMENT_TAG, "UPIIntent", "UPICollect"}) {
            if (mode.equals(requested)) {
                showMode(mode);
                return;
            }
            if (offers(mode)) {
                modes.add(mode);
                // The label resource name is built from the mode; for example, mode "UPI" reads
                // "belbevel_mode_UPI".
                labels.add(getString(resourceId("belbevel_mode_" + mode, "string")));
            }
        }
        modesList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        // modes and labels are filled together, so list position n maps to modes.get(n).
        modesList.setOnItemClickListener((parent, view, position, id) -> showMode(modes.get(position)));
    }

    private boolean offers(String mode) {
        PmiResponse.Banks banks = pmiResponse.getBanks();
        if (mode.startsWith(UPIFragment.FRAGMENT_TAG)) {
            // the UPI screen, listed once: "UPIIntent" and "UPICollect" are only requested
            return mode.equals(UPIFragment.FRAGMENT_TAG) && (offers(banks.getUpi()) || offers(banks.getUPIIntent()));
        }
        // Any mode other than the cash-card, EMI and wallet tags falls through to the NEFT/RTGS
        // group.
        BankGroup group = mode.equals(CashCardFragment.FRAGMENT_TAG) ? banks.getCashCards()
                : mode.equals(EMIFragment.FRAGMENT_TAG) ? banks.getEmiBanks()
                : mode.equals(AmazonPayWalletFragment.FRAGMENT_TAG) ? banks.getWallets() : banks.getNEFTRTGS();
        return offers(group);
    }

    private static boolean offers(BankGroup group) {
        // Example: top 0 and other 2 give 2 > 0, so the group is offered. A null group is never
        // offered.
        return group != null && group.getTopBanksCount() + group.getOtherBanksCount() > 0;
    }

    private void showMode(String mode) {
        // "UPIIntent" and "UPICollect" open the UPI screen with that mode as the requested mode
        // and single mode on. Plain "UPI" uses the two-argument overload.
        Fragment fragment = mode.equals(UPIFragment.FRAGMENT_TAG) ? UPIFragment.instance(checkout, pmiResponse)
                : mode.startsWith(UPIFragment.FRAGMENT_TAG) ? UPIFragment.instance(checkout, pmiResponse, mode, true, null)
                : mode.equals(CashCardFragment.FRAGMENT_TAG) ? CashCardFragment.instance(checkout, pmiResponse)
                : mode.equals(EMIFragment.FRAGMENT_TAG) ? EMIFragment.instance(checkout, pmiResponse)
                : mode.equals(AmazonPayWalletFragment.FRAGMENT_TAG) ? AmazonPayWalletFragment.instance(checkout, pmiResponse)
                : NEFTFragment.instance(checkout, pmiResponse);
        modesList.setVisibility(View.GONE);
        // The mode is used as the fragment tag. commitNow shows the screen before this method
        // returns.
        getSupportFragmentManager().beginTransaction()
                .replace(resourceId("belbevel_fragment_container", "id"), fragment, mode).commitNow();
    }
}
