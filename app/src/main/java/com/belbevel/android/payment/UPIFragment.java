/*
 * Drives a UPI payment screen inside a checkout. It lists installed UPI apps, SDK banks, UPI
 * handlers and saved VPAs, and turns the user's choice into a transaction request sent through
 * ServiceManager; for merchant-initiated checkouts it uses the payload's bank code and requested
 * mode instead. Replies arrive as EventBus events, and the TWD reply either opens a UPI app by
 * deep link, starts the PaymentsClient flow, or starts a status-poll timer for a VPA collect.
 * Polling repeats SV requests while the status stays 0396, bounded by omvCallCount against a
 * per-mode limit, and ends by returning a result to the host activity or by sending an SV abort.
 * Shared fields such as selectedMode, selected_bank_code, txnID, startTime and mLoading carry
 * state between stages, so each request method sets them before the matching reply handler reads
 * them.
 */
package com.belbevel.android.payment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.apps.nbu.paisa.inapp.client.api.PaymentsClient;
import com.google.android.apps.nbu.paisa.inapp.client.api.Wallet;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.belbevel.android.payment.adapter.VaultedVpaAdapter;
import com.belbevel.android.payment.adapter.UpiAppAdapter;
import com.belbevel.android.payment.service.PaymentService;
import com.belbevel.android.payment.service.ServiceManager;
import com.belbevel.android.payment.event.AuthErrorEvent;
import com.belbevel.android.payment.event.InternetStatusEvent;
import com.belbevel.android.payment.event.NetworkErrorEvent;
import com.belbevel.android.payment.event.ParseErrorEvent;
import com.belbevel.android.payment.event.PaymentStatusResponseEvent;
import com.belbevel.android.payment.event.ReceiptResponseEvent;
import com.belbevel.android.payment.event.SessionResponseEvent;
import com.belbevel.android.payment.event.TransactionErrorEvent;
import com.belbevel.android.payment.event.TransactionResponseEvent;
import com.belbevel.android.payment.model.Checkout;
import com.belbevel.android.payment.model.CardData;
import com.belbevel.android.payment.model.request.RequestPayload;
import com.belbevel.android.payment.model.request.UPIDTO;
import com.belbevel.android.payment.model.response.PaymentMethodResponse;
import com.belbevel.android.payment.model.response.TransactionResult;
import com.belbevel.android.payment.model.response.pmi.BankEntry;
import com.belbevel.android.payment.model.response.pmi.PmiResponse;
import com.belbevel.android.payment.model.response.pmi.UpiBanks;
import com.belbevel.android.payment.model.response.pmi.UpiHandler;
import com.belbevel.android.payment.model.response.pmi.UpiIntentSdkBanks;
import com.belbevel.android.payment.model.response.pmi.UpiConfiguration;
import com.belbevel.android.payment.model.response.pmi.VaultedVpaData;
import com.belbevel.android.payment.network.NetworkStateReceiver;
import com.belbevel.android.payment.util.Constant;
import com.belbevel.android.payment.util.EventLogger;
import com.belbevel.android.payment.util.SpaceItemDecoration;
import com.belbevel.android.payment.util.Validation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import dmax.dialog.SpotsDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must implement IntfOnFragmentDataPass, or onAttach throws. The reply and error
 * handlers also cast getActivity() to PaymentActivity, so in practice the host must be that class.
 * The fragment also handles item clicks from the saved-VPA ListView and clicks from the apps, VPA,
 * pay and collect-cancel buttons.
 */
public class UPIFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String TAG = "UPIFragment";
    public static final String FRAGMENT_TAG = "UPI";
    /**
     * Request code for the UPI deep-link launch in the TWD handler. onActivityResult picks its
     * branch by matching against this value and GOOGLE_PAY_REQUEST_CODE.
     */
    private static final int CALL_UPI = 1;
    private static final int PERMISSION_REQUEST_CODE = 2;
    private static final int GOOGLE_PAY_REQUEST_CODE = 123;

    private LinearLayout lyt_upi, lytNote;
    private ViewGroup container_vault_vpa;
    private CheckBox chkSaveVPA;
    private Button btnVPA, btnApps, btnPay;
    private ListView list;
    private RecyclerView rv_intent_sdk, rv_intent_apps, rv_upi;
    private static final String HDFC_BANK_CODE = "3090";
    /**
     * Bank code sent as the payment method token. It is set by prepareListData, by a handler tap,
     * by an app tap or by the merchant payload. The pay button, GetJsonTask and the request
     * methods read it, so the last writer wins.
     */
    private String selected_bank_code = "";
    private String bankName;
    /**
     * Index into mUpiHandlers of the last tapped handler. It starts at 0, so before any handler
     * tap the pay button reads the configurations of handler 0.
     */
    private int selected_app_pos;
    private CardData data;
    private VaultedVpaData selectedVaultData;
    protected VaultedVpaAdapter adapter;
    private boolean rememberVault = false;
    private int selectedMode=-1; //1- UPI App / 2- VPA Collect / 3- Google Pay
    /**
     * Values stored in selectedMode. The TWD and SV reply handlers branch on them to choose
     * between launching an app, using PaymentsClient and polling a collect request.
     */
    private static final int MODE_APPS=1;
    private static final int MODE_VPA=2;
    private static final int MODE_GPAY=3;
    /**
     * Holds the consumer VPA in the merchant-initiated path. The TWD handler resets it and then
     * overwrites it with the payee VPA parsed from the reply in app and PaymentsClient modes, so
     * its meaning depends on the stage.
     */
    private String vpa=null;
    private Checkout checkoutData;
    private AlertDialog mLoading;
    private TextView belbevel_vpa_list_header;
    private Context mContext;
    private IntfOnFragmentDataPass dataPasser;
    private PmiResponse pmiData;
    private RequestPayload request_payload;
    private PaymentService mService;
    private ServiceManager mServiceManager;
    /**
     * Transaction identifier taken from a TWD reply. The SV and SV abort requests send it as the
     * transaction token after removing a leading TPS, and it stays null until a TWD reply carries
     * a non-empty identifier.
     */
    private String txnID = null;
    private Boolean singleModeSelected;
    /**
     * Set at the start of every request method. Each reply and error handler subtracts it from the
     * current time to log elapsed milliseconds, so a request method must run before any handler
     * fires.
     */
    private Date startTime;
    private List<UpiHandler> mUpiHandlers;
    private EditText edtVPA;
    private UpiAppAdapter upiIntentAdapter;

    private String reqPaymentMode;
    /**
     * Latest poll timer. Each new poll replaces the reference, and onDetach and cancelTransaction
     * cancel whichever timer is pending.
     */
    private CountDownTimer timer;
    /**
     * Not final: onCreateView may overwrite it from the merchant timeout, for this checkout only.
     */
    private int UPI_INTENT_COUNT_VALUE = 30;
    private static final int PHONEPE_INTENT_COUNT_VALUE = 6;
    /**
     * Poll limit for the VPA collect path. omvCallCount is compared against it both when the first
     * collect wait ends and when each 0396 reply arrives.
     */
    private static final int ENTER_VPA_COUNT_VALUE = 27;
    /**
     * Counts SV polls for both modes. It starts at 1 and is only raised, either by each
     * rescheduled poll or by cancelTransaction, which jumps it to 28. Nothing resets it within one
     * fragment instance.
     */
    private int omvCallCount = 1;
    /**
     * Delay before the next SV poll. It starts at 30000 ms for the first collect wait.
     * onActivityResult and the first collect timer drop it to 10000, and every later poll then
     * waits 10 s.
     */
    private int millisInFuture = 30000;
    private int countDownInterval = 1000;

    /**
     * Cancelable loader built in onCreateView whose cancel opens the leave-payment dialog. Several
     * reply paths dismiss it when it is showing before finishing or reporting an error.
     */
    private AlertDialog alertDialog = null;
    /**
     * Keys searched for inside the TWD reply's merchant additional details, as in
     * {vpa_name:x}{currency:y}. The parser matches each segment by substring.
     */
    private static final String SUFFIX = "suffix";
    private static final String PREFIX = "prefix";
    private static final String CURRENCY = "currency";
    private static final String VPA_NAME = "vpa_name";
    /**
     * Saved VPAs shown in the list. prepareListData replaces the list with the PMI vault list, and
     * openVaultDialog indexes it by the tapped row position.
     */
    protected ArrayList<VaultedVpaData> vaultedVPAsData = new ArrayList<VaultedVpaData>();
    /**
     * Guards against opening a second vault dialog while one is up. onItemClick checks it, and the
     * dialog's close, pay and cancel paths clear it.
     */
    private boolean isDialogShown = false;
    private LinearLayout lytConfigs;

    private static final int VERTICAL_ITEM_SPACE = 25;
    private Spinner spnPSP;
    private int previousSelectedPosition = -1;
    private LinearLayout llPSP;
    private TextView txtPSP;

    private static final String DEFAULT_MERCHANT_CODE = "5411";
    private Boolean calledFromPaymentModes = false;
    /**
     * Installed UPI apps shown in rv_intent_apps. upiIntentAdapter holds this same list, so later
     * additions are followed by notifyDataSetChanged, and the TWD handler reads the tapped entry's
     * package through upiPos.
     */
    private List<UPIDTO> appsList = new ArrayList<>();


    /**
     * Entry for the one installed app whose label matches the string checked in onCreateView. It
     * is built first and added to appsList only after its icon is settled, either from the cache,
     * after a download or after a permission denial.
     */
    private UPIDTO amazonDto = null;
    /**
     * Position in appsList of the last tapped app, or -1 if none was tapped. When it is set, the
     * deep-link intent is pinned to that app's package.
     */
    private int upiPos = -1;

    /**
     * Banks from the UPIIntentSDK group of the PMI response, top banks first. Their names also
     * filter which installed apps enter appsList.
     */
    private List<UPIDTO> upiSDKList = new ArrayList<>();


    /**
     * Builds the fragment with only the checkout and PMI data. The requested mode then reads as
     * null and singleMode as false, so a merchant-initiated checkout falls through to matching its
     * bank code.
     */
    public static UPIFragment instance(Checkout checkoutData, PmiResponse pmiData) {
        UPIFragment fragment = new UPIFragment();
        Bundle args = new Bundle();
        args.putSerializable("checkoutData", checkoutData);
        args.putSerializable("pmiResponseData", pmiData);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Adds the requested mode (UPIIntent or UPICollect), the single-mode flag and the chosen saved
     * VPA to the arguments. onCreateView and prepareListData read them back under the same keys.
     */
    public static UPIFragment instance(Checkout checkoutData, PmiResponse pmiData, String requestedPaymentMode, Boolean singleModeSelected, VaultedVpaData selectedVaultData) {
        UPIFragment fragment = new UPIFragment();
        Bundle args = new Bundle();
        args.putSerializable("checkoutData", checkoutData);
        args.putSerializable("pmiResponseData", pmiData);
        args.putString("belbevel.payment.requestedPaymentMode", requestedPaymentMode);
        args.putBoolean("belbevel.payment.singleMode", singleModeSelected);
        args.putSerializable("vaultedDataInfo", selectedVaultData);

        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Registers for service events before any request can be sent. onDetach undoes this, so
     * replies that arrive after detach are not delivered here.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        EventBus.getDefault().register(this);

        Constant.showOutputLog("==>>UPI", "onAttach");
        Activity mActivity = getActivity();

        // Prefers the context passed in when it is an Activity; otherwise the result of
        // getActivity() is used for the interface cast.
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }

        this.mContext = context;

        // A host that does not implement IntfOnFragmentDataPass fails here with a message naming
        // the host, rather than later when card data is passed.
        try {
            dataPasser = (IntfOnFragmentDataPass) mActivity;
        } catch (ClassCastException e) {
            throw new ClassCastException(mActivity.toString() + " must implement IntfOnFragmentDataPass Interface");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Constant.showOutputLog("==>>UPI", "onPause");
    }

    /**
     * Undoes the registration made in onAttach and stops any pending poll timer.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        EventBus.getDefault().unregister(this);
        // a status poll still waiting would run against no activity
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        Constant.showOutputLog("==>>UPI", "onDetach");
    }

    @Override
    public void onResume() {
        super.onResume();
        Constant.showOutputLog("==>>UPI", "onResume");
    }

    /**
     * Reads the arguments, binds views by resource name, and builds three grids: SDK banks,
     * installed UPI apps and UPI handlers. For merchant-initiated checkouts it then starts a
     * transaction straight away from the payload. For other checkouts it sets up the saved-VPA
     * list and decides which of the apps and VPA buttons to show. The view is returned only after
     * these steps, so a merchant-initiated request can already be in flight when the screen first
     * draws.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Both arguments must be present; instance always puts them. mUpiHandlers is read from
        // pmiData before the null check at the SDK block, so a null PmiResponse fails here.
        checkoutData = (Checkout) getArguments().getSerializable("checkoutData");
        pmiData = (PmiResponse) getArguments().getSerializable("pmiResponseData");

        mUpiHandlers = pmiData.getUpiHandlers();


        // Layouts and ids are looked up by name at run time. getIdentifier returns 0 for a missing
        // name, which makes inflate or findViewById fail rather than return a default.
        View v = inflater.inflate(getResources().getIdentifier("belbevel_fragment_upi_test", "layout", getActivity().getPackageName()), container, false);

        lyt_upi = v.findViewById(getResources().getIdentifier("belbevel_lyt_upi", "id", getActivity().getPackageName()));
        lytNote = v.findViewById(getResources().getIdentifier("belbevel_note_lyt", "id", getActivity().getPackageName()));
        llPSP = v.findViewById(getResources().getIdentifier("belbevel_ll_psp", "id", getActivity().getPackageName()));
        lytConfigs = v.findViewById(getResources().getIdentifier("belbevel_ll_configs", "id", getActivity().getPackageName()));

        container_vault_vpa = v.findViewById(getResources().getIdentifier("belbevel_lyt_saved_vpas", "id", getActivity().getPackageName()));
        edtVPA = v.findViewById(getResources().getIdentifier("belbevel_edt_VPA", "id", getActivity().getPackageName()));
        txtPSP = v.findViewById(getResources().getIdentifier("belbevel_txt_psp", "id", getActivity().getPackageName()));
        spnPSP = v.findViewById(getResources().getIdentifier("belbevel_spn_PSP", "id", getActivity().getPackageName()));
        btnApps = v.findViewById(getResources().getIdentifier("belbevel_btn_apps", "id", getActivity().getPackageName()));
        btnApps.setOnClickListener(UPIFragment.this);


        // The PSP text, the PSP spinner and the apps button stay hidden until a handler tap or the
        // button logic below shows them.
        txtPSP.setVisibility(View.GONE);
        spnPSP.setVisibility(View.GONE);
        btnApps.setVisibility(View.GONE);

        container_vault_vpa = v.findViewById(getResources().getIdentifier("belbevel_lyt_saved_vpas", "id", getActivity().getPackageName()));
        list = v.findViewById(getResources().getIdentifier("belbevel_list", "id", getActivity().getPackageName()));
        belbevel_vpa_list_header = v.findViewById(getResources().getIdentifier("belbevel_vpa_list_header", "id", getActivity().getPackageName()));
        chkSaveVPA = v.findViewById(getResources().getIdentifier("belbevel_chk_save_vpa", "id", getActivity().getPackageName()));
        btnVPA = v.findViewById(getResources().getIdentifier("belbevel_btn_VPA", "id", getActivity().getPackageName()));
        btnVPA.setOnClickListener(UPIFragment.this);

        btnPay = v.findViewById(getResources().getIdentifier("belbevel_upi_pay_btn", "id", getActivity().getPackageName()));
        btnPay.setOnClickListener(this);
        // Cancelling this loader opens the leave-payment dialog instead of silently closing it.
        alertDialog = new SpotsDialog.Builder()
                .setContext(getActivity())
                .setMessage(getResources().getString(getResources().getIdentifier("belbevel_loader_label", "string", getActivity().getPackageName())))
                .setCancelable(true).setCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showBackPressedDialog();
                    }
                }).build();
        rv_intent_sdk = v.findViewById(getResources().getIdentifier("belbevel_rv_intent_sdk", "id", getActivity().getPackageName()));
        rv_intent_apps = v.findViewById(getResources().getIdentifier("belbevel_rv_intent_apps", "id", getActivity().getPackageName()));
        rv_upi = v.findViewById(getResources().getIdentifier("belbevel_rv_upi", "id", getActivity().getPackageName()));

        list.setOnItemClickListener(this);
        // Asks the scrolling parent not to take the touch, so the saved-VPA list can scroll inside
        // it. Returning false lets the list still handle the event.
        list.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        selectedVaultData = (VaultedVpaData) getArguments().getSerializable("vaultedDataInfo");
        singleModeSelected = getArguments().getBoolean("belbevel.payment.singleMode", false);
        // A merchant upiTimeout overrides the app-path poll limit, divided by 10. For example,
        // "300" gives 30 re-polls, each after 10000 ms, so about 300 s of waiting. A non-numeric
        // value throws NumberFormatException here.
        if (checkoutData.getMerchantRequestPayload().getMerchantAdditionalParams() != null && checkoutData.getMerchantRequestPayload().getMerchantAdditionalParams().getUpiTimeout() != null && !checkoutData.getMerchantRequestPayload().getMerchantAdditionalParams().getUpiTimeout().isEmpty()) {
            UPI_INTENT_COUNT_VALUE = Integer.parseInt(checkoutData.getMerchantRequestPayload().getMerchantAdditionalParams().getUpiTimeout()) / 10;
        }

        PackageManager pm = getActivity().getPackageManager();
        Intent tezIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("upi://pay?p"));

        List<ResolveInfo> lst_upiApps = pm.queryIntentActivities(tezIntent, 0);

        // The query result is copied and cleared so it can be refilled in place with only the apps
        // that pass both checks.
        List<ResolveInfo> tmpApps = new ArrayList<ResolveInfo>();
        tmpApps.addAll(lst_upiApps);
        lst_upiApps.clear();

        for (ResolveInfo info : tmpApps) {
            String appName = info.activityInfo.packageName;
            if (isAppInstalled(appName)) {
                if (isAppUpiReady(appName)) {
                    lst_upiApps.add(info);
                }
            }
        }

        // Builds upiSDKList from the SDK bank group, top banks first. It only does so when at
        // least one of the two counts is positive.
        if (pmiData != null && pmiData.getBanks() != null) {
            UpiIntentSdkBanks upiIntentSdkBanks = pmiData.getBanks().getUPIIntentSDK();
            if (upiIntentSdkBanks != null && (upiIntentSdkBanks.getTopBanksCount() > 0 || upiIntentSdkBanks.getOtherBanksCount() > 0)) {
                if (upiIntentSdkBanks.getTopBanksCount() > 0) {
                    for (BankEntry bank : upiIntentSdkBanks.getTopBanks()) {
                        UPIDTO upiDto = new UPIDTO();
                        upiDto.setName(bank.getBankName());
                        upiDto.setBankCode(bank.getBankCode());
                        // Looks up a drawable named after the lowercased bank name. A name that is
                        // not a valid resource name, such as one with spaces, returns 0 and the
                        // entry keeps no icon.
                        int drawableResourceId = this.getResources().getIdentifier("" + bank.getBankName().toLowerCase(), "drawable", getActivity().getPackageName());
                        if (drawableResourceId > 0) {
                            Drawable dr = getResources().getDrawable(drawableResourceId);
                            upiDto.setDrawable(dr);
                        }
                        upiSDKList.add(upiDto);
                    }
                }
                if (upiIntentSdkBanks.getOtherBanksCount() > 0) {
                    for (BankEntry bank : upiIntentSdkBanks.getOtherBanks()) {
                        UPIDTO upiDto = new UPIDTO();
                        upiDto.setName(bank.getBankName());
                        upiDto.setBankCode(bank.getBankCode());
                        int drawableResourceId = this.getResources().getIdentifier("" + bank.getBankName().toLowerCase(), "drawable", getActivity().getPackageName());
                        if (drawableResourceId > 0) {
                            Drawable dr = getResources().getDrawable(drawableResourceId);
                            upiDto.setDrawable(dr);
                        }
                        upiSDKList.add(upiDto);
                    }
                }
            }

            // Merchant-initiated checkouts list every installed app, with no special case.
            if (checkoutData != null && checkoutData.getMerchantRequestPayload().getTransaction().getMerchantInitiated().equalsIgnoreCase("Y")) {
                for (ResolveInfo info : lst_upiApps) {
                    String appName = info.activityInfo.packageName;
                    String appAlias = null;
                    try {
                        // Uses the app's visible label as its name. If the package is not found,
                        // the name stays null and the entry is still added.
                        appAlias = pm.getApplicationLabel(
                                pm.getApplicationInfo(appName,
                                        PackageManager.GET_META_DATA)).toString();
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    UPIDTO upiDto = new UPIDTO();
                    upiDto.setPackageName(appName);
                    upiDto.setName(appAlias);
                    Drawable dr = info.loadIcon(pm);
                    upiDto.setDrawable(dr);
                    if (upiSDKList != null && upiSDKList.size() > 0) {
                        for (UPIDTO dto : upiSDKList) {
                            // An app is added once at least one SDK entry has a different name.
                            // For example, with one SDK entry whose name equals the app label
                            // ignoring case, the app is left out. The contains check stops repeat
                            // adds of the same object.
                            if (!(dto != null && dto.getName() != null && !dto.getName().isEmpty() && dto.getName().equalsIgnoreCase(upiDto.getName())) && !appsList.contains(upiDto)) {
                                appsList.add(upiDto);
                            }
                        }
                    } else {
                        appsList.add(upiDto);
                    }
                }
            } else {
                // Non-merchant checkouts list the installed apps the same way, except for one app
                // picked out by its label.
                for (ResolveInfo info : lst_upiApps) {
                    String appName = info.activityInfo.packageName;
                    String appAlias = null;
                    try {
                        appAlias = pm.getApplicationLabel(
                                pm.getApplicationInfo(appName,
                                        PackageManager.GET_META_DATA)).toString();
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    // Matches the label after lowercasing, so the check ignores case. This app's
                    // entry goes to amazonDto, and adding it to appsList is deferred until its
                    // icon is known.
                    if (appAlias != null && appAlias.toLowerCase().equalsIgnoreCase("amazon pay upi")) {
                        amazonDto = new UPIDTO();
                        amazonDto.setPackageName(appName);
                        amazonDto.setName(appAlias);
                        Drawable dr = info.loadIcon(pm);
                        amazonDto.setDrawable(dr);

                        ContextWrapper cw = new ContextWrapper(getActivity().getApplicationContext());
                        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
                        // cached icon from an earlier download
                        File mypath=new File(directory,"amazon.png");
                        // With a cached icon, the entry is added immediately with that icon. If
                        // the file exists but cannot be decoded, the entry is not added at all.
                        if(mypath.exists()){
                            Drawable d = Drawable.createFromPath(mypath.getAbsolutePath());
                            if (d != null) {
                                amazonDto.setDrawable(d);
                                appsList.add(amazonDto);
                            }
                        }else {
                            // Asks for write access only when both storage permissions are denied.
                            // onRequestPermissionsResult then downloads the icon or adds the entry
                            // with its launcher icon.
                            if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
                            } else {
                                // Fetches the icon from the gateway CDN in the background.
                                // DownloadsImage adds amazonDto to appsList once the fetch
                                // finishes, whether or not it succeeds.
                                new DownloadsImage().execute(PaymentService.gatewayUrl(getActivity()) + "CDN/icons/amazonpay.png");
                            }

                        }
                    } else {
                        // Every other installed app follows the same SDK-name rule as the
                        // merchant-initiated branch.
                        UPIDTO upiDto = new UPIDTO();
                        upiDto.setPackageName(appName);
                        upiDto.setName(appAlias);
                        Drawable dr = info.loadIcon(pm);
                        upiDto.setDrawable(dr);
                        if (upiSDKList != null && upiSDKList.size() > 0) {
                            for (UPIDTO dto : upiSDKList) {
                                if (!(dto != null && dto.getName() != null && !dto.getName().isEmpty() && dto.getName().equalsIgnoreCase(upiDto.getName())) && !appsList.contains(upiDto)) {
                                    appsList.add(upiDto);
                                }
                            }
                        } else {
                            appsList.add(upiDto);
                        }
                    }

                }
            }

            // The SDK grid is shown only when there are SDK banks. Each entry's bank code is kept
            // in its UPIDTO.
            if (upiSDKList != null && upiSDKList.size() > 0) {
                GridLayoutManager gridLayoutManager1 = new GridLayoutManager(getActivity(), 3);
                rv_intent_sdk.setLayoutManager(gridLayoutManager1);
                rv_intent_sdk.addItemDecoration(new SpaceItemDecoration(VERTICAL_ITEM_SPACE));

                UpiAppAdapter.UpiClickListener upiClickListener = new UpiAppAdapter.UpiClickListener() {
                    @Override
                    public void handleUPIClick(int pos) {
                        UPIDTO dto = upiSDKList.get(pos);
                    }
                };

                UpiAppAdapter mUpiIntentAdapter = new UpiAppAdapter(getActivity(), upiSDKList, upiClickListener);
                rv_intent_sdk.setAdapter(mUpiIntentAdapter);
                rv_intent_sdk.setVisibility(View.VISIBLE);

                // With SDK banks on screen and installed apps found, the apps button is shown as a
                // second choice under a different label.
                if (lst_upiApps.size() > 0) {
                    btnApps.setText("Other UPI Apps");
                    btnApps.setVisibility(View.VISIBLE);
                }
            }
        }

        // The installed-app grid is always built. It stays hidden until the apps button is tapped
        // or clicked in code.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        rv_intent_apps.setLayoutManager(gridLayoutManager);
        rv_intent_apps.addItemDecoration(new SpaceItemDecoration(VERTICAL_ITEM_SPACE));

        // Tapping an installed app records its position and switches to app mode. It then starts a
        // TUI request with the first top UPIIntent bank, or else the first other bank. With
        // neither group populated the tap does nothing more.
        UpiAppAdapter.UpiClickListener upiClickListener = new UpiAppAdapter.UpiClickListener() {
            @Override
            public void handleUPIClick(int pos) {
                EventLogger.callEventLogging( "", "click", "button:UPIAppSelect", 0L, "FAIL", checkoutData, "UPI", appsList.get(pos).getName(), "", "", mServiceManager, getActivity());

                upiPos = pos;
                selectedMode = MODE_APPS;
                if (pmiData.getBanks().getUPIIntent().getTopBanksCount() > 0) {
                    BankEntry topBank = pmiData.getBanks().getUPIIntent().getTopBanks().get(0);
                    selected_bank_code = topBank.getBankCode();
                    callUPICreateTxn(selected_bank_code);
                } else if (pmiData.getBanks().getUPIIntent().getOtherBanksCount() > 0) {
                    BankEntry topBank = pmiData.getBanks().getUPIIntent().getOtherBanks().get(0);
                    selected_bank_code = topBank.getBankCode();
                    callUPICreateTxn(selected_bank_code);
                }

            }
        };

        // Kept as a field because appsList grows after onCreateView, and those additions must call
        // notifyDataSetChanged on this adapter.
        upiIntentAdapter = new UpiAppAdapter(getActivity(), appsList, upiClickListener);
        rv_intent_apps.setAdapter(upiIntentAdapter);


        // Handler tiles use the handler text as both name and package name, and get their icon
        // from a drawable named after the lowercased handler id.
        if (mUpiHandlers != null) {
            List<UPIDTO> items = new ArrayList<>();

            int offlineDrawableResourceId = 0;

            for (UpiHandler handler : mUpiHandlers) {
                UPIDTO upiDto = new UPIDTO();
                String appName = handler.getText();
                upiDto.setPackageName(handler.getText());
                upiDto.setName(appName);
                offlineDrawableResourceId = this.getResources().getIdentifier("" + handler.getId().toLowerCase(), "drawable", getActivity().getPackageName());
                // The handler with id amazon reuses amazonDto's current drawable, which is the
                // cached or launcher icon at this point since any download is still running. It
                // falls back to a bundled drawable when there is none.
                if (handler.getId().equalsIgnoreCase("amazon")) {
                    if (amazonDto != null && amazonDto.getDrawable() != null) {
                        Drawable dr =amazonDto.getDrawable();
                        upiDto.setDrawable(dr);
                    } else {
                        if (offlineDrawableResourceId > 0) {
                            Drawable dr = getResources().getDrawable(offlineDrawableResourceId);
                            upiDto.setDrawable(dr);
                        }

                    }
                } else {
                    if (offlineDrawableResourceId > 0) {
                        Drawable dr = getResources().getDrawable(offlineDrawableResourceId);
                        upiDto.setDrawable(dr);
                    }
                }

                items.add(upiDto);
            }
            GridLayoutManager gridLayoutManager2 = new GridLayoutManager(getActivity(), 3);
            rv_upi.setLayoutManager(gridLayoutManager2);
            rv_upi.addItemDecoration(new SpaceItemDecoration(VERTICAL_ITEM_SPACE));

            // Handler taps only change the form through handleUPIHandlerClick; the pay button
            // starts the request.
            UpiAppAdapter.UpiClickListener upiHandlerClickListener = new UpiAppAdapter.UpiClickListener() {
                @Override
                public void handleUPIClick(int pos) {
                    handleUPIHandlerClick(pos);

                }
            };

            UpiAppAdapter mUpiHandlerAdapter = new UpiAppAdapter(getActivity(), items, upiHandlerClickListener);
            rv_upi.setAdapter(mUpiHandlerAdapter);

        }


        // Created before the merchant-initiated branch and before prepareListData, because both
        // send requests or pass mServiceManager to the vault adapter.
        mService = new PaymentService();
        mServiceManager = new ServiceManager(mService);

        // Merchant-initiated checkouts skip user selection: lyt_upi is hidden and a request starts
        // from the payload. Other checkouts show the picker.
        if (checkoutData != null && pmiData != null) {
            if (checkoutData.getMerchantRequestPayload().getTransaction().getMerchantInitiated().equalsIgnoreCase("Y")) {
                reqPaymentMode = getArguments().getString("belbevel.payment.requestedPaymentMode");
                lyt_upi.setVisibility(View.GONE);

                // The payload's payment token, when present, is the bank code. Otherwise the first
                // UPIIntent top bank is used, or the first other bank; an empty other list throws
                // here.
                String pmtToken = checkoutData.getMerchantRequestPayload().getPayment().getMethod().getToken();
                vpa = checkoutData.getMerchantRequestPayload().getConsumer().getVpa();

                if (pmtToken != null && !pmtToken.isEmpty()) {
                    selected_bank_code = pmtToken;
                } else {
                    if (pmiData.getBanks().getUPIIntent().getTopBanksCount() > 0) {
                        selected_bank_code = pmiData.getBanks().getUPIIntent().getTopBanks().get(0).getBankCode();
                    } else {
                        selected_bank_code = pmiData.getBanks().getUPIIntent().getOtherBanks().get(0).getBankCode();
                    }
                }


                // isRegistration Y makes a later VPA request go out as TWUR and vault the VPA.
                if (checkoutData.getMerchantRequestPayload().getTransaction().getIsRegistration().equalsIgnoreCase("Y")) {
                    rememberVault = true;
                } else {
                    rememberVault = false;
                }
                if (selected_bank_code != null) {
                    // An explicit requested mode decides directly. UPIIntent sends TUI now, and
                    // UPICollect shows the collect loader and validates the payload VPA first.
                    if (reqPaymentMode != null && (reqPaymentMode.equalsIgnoreCase("UPIIntent") || reqPaymentMode.equalsIgnoreCase("UPICollect"))) {
                        if (reqPaymentMode.equalsIgnoreCase("UPIIntent")) {
                            selectedMode = MODE_APPS;
                            callUPICreateTxn(selected_bank_code);
                        } else if (reqPaymentMode.equalsIgnoreCase("UPICollect")) {
                            selectedMode = MODE_VPA;
                            showUPICollectProgressBar();
                            checkIfValidVPA(vpa);
                        }
                    } else {

                        // Without a requested mode, the bank code is matched against three groups.
                        // The checks are independent, so a code listed in more than one group runs
                        // each matching block.
                        if (pmiData.getBanks().getUPIIntent() != null) {
                            List<String> bankCodes = new ArrayList<>();

                            List<BankEntry> topBanksModes = pmiData.getBanks().getUPIIntent().getTopBanks();
                            if (topBanksModes != null) {
                                for (BankEntry bankEntry : topBanksModes) {
                                    bankCodes.add(bankEntry.getBankCode());
                                }
                            }

                            List<BankEntry> otherBanksModes = pmiData.getBanks().getUPIIntent().getOtherBanks();
                            if (otherBanksModes != null) {
                                for (BankEntry bankEntry : otherBanksModes) {
                                    bankCodes.add(bankEntry.getBankCode());
                                }
                            }

                            // A UPIIntent bank code starts the app path only if some installed UPI
                            // app passed the checks above.
                            if (bankCodes.contains(selected_bank_code) && lst_upiApps.size() > 0) {
                                btnVPA.setVisibility(View.GONE);
                                rv_upi.setVisibility(View.GONE);
                                lytNote.setVisibility(View.GONE);
                                selectedMode = MODE_APPS;
                                data = new CardData();
                                // Passes an empty CardData to the host before the request, as the
                                // pay button and the vault path also do.
                                dataPasser.cardDataFromFragment(data);
                                callUPICreateTxn(selected_bank_code);
                            }
                        }

                        // A code belonging to a UPI handler hides the choice buttons and fills in
                        // the payload VPA. performClick runs the VPA button's onClick, which shows
                        // the handler grid and sets MODE_VPA before the button is hidden.
                        if (pmiData.getUpiHandlers() != null) {
                            List<String> bankCodesUPI = new ArrayList<>();

                            List<UpiHandler> bankHandlers = pmiData.getUpiHandlers();
                            if (bankHandlers != null) {
                                for (UpiHandler bankHandler : bankHandlers) {
                                    bankCodesUPI.add(bankHandler.getBankCode());
                                }
                            }
                            if (bankCodesUPI.contains(selected_bank_code)) {
                                btnApps.setVisibility(View.GONE);
                                btnVPA.performClick();
                                btnVPA.setVisibility(View.GONE);
                                edtVPA.setText(vpa);
                                llPSP.setVisibility(View.GONE);
                                List<String> bankUpiCodes = new ArrayList<>();
                                List<BankEntry> topBanksUPI = pmiData.getBanks().getUpi().getTopBanks();
                                if (topBanksUPI != null) {
                                    for (BankEntry bankEntry : topBanksUPI) {
                                        bankUpiCodes.add(bankEntry.getBankCode());
                                    }
                                }
                                List<BankEntry> otherBanksUPI = pmiData.getBanks().getUpi().getOtherBanks();
                                if (otherBanksUPI != null) {
                                    for (BankEntry bankEntry : otherBanksUPI) {
                                        bankUpiCodes.add(bankEntry.getBankCode());
                                    }
                                }

                                // A code also listed in the Upi collect banks validates the
                                // payload VPA and then sends a collect request.
                                if (bankUpiCodes.contains(selected_bank_code)) {
                                    selectedMode = MODE_VPA;
                                    checkIfValidVPA(vpa);
                                } else {
                                    // Otherwise the handler with this bank code decides. Non-empty
                                    // configurations choose the PaymentsClient path, and PSP
                                    // suffixes require the VPA to match one of them.
                                    for (UpiHandler bankHandler : mUpiHandlers) {
                                        if (selected_bank_code.equalsIgnoreCase(bankHandler.getBankCode())) {
                                            vpa = checkoutData.getMerchantRequestPayload().getConsumer().getVpa();
                                            if (bankHandler.getConfigurations() != null && bankHandler.getConfigurations().length > 0) {
                                                selectedMode = MODE_GPAY;
                                                callUPICreateTxn(selected_bank_code);

                                            } else if (bankHandler.getPsp() != null && bankHandler.getPsp().length == 1) {
                                                // With one PSP the consumer VPA must end with it;
                                                // for example, "name@psp1" passes for PSP "psp1". A
                                                // null, empty or non-matching VPA ends the checkout
                                                // with ERROR_BELBEVEL_011.
                                                if (vpa != null && !vpa.isEmpty() && vpa.endsWith(bankHandler.getPsp()[0])) {
                                                    selectedMode = MODE_VPA;
                                                    checkIfValidVPA(vpa);
                                                } else {
                                                    ((PaymentActivity) getActivity()).transactionError("ERROR_BELBEVEL_011", "Kindly enter your valid VPA to proceed.");
                                                }
                                            } else if (bankHandler.getPsp() != null && bankHandler.getPsp().length > 1) {
                                                // With several PSPs the first suffix match validates
                                                // and stops the loop. The error is raised only at
                                                // the last index when no earlier PSP matched.
                                                for (int i = 0; i < bankHandler.getPsp().length; i++) {
                                                    if (vpa != null && !vpa.isEmpty() && vpa.endsWith(bankHandler.getPsp()[i])) {
                                                        selectedMode = MODE_VPA;
                                                        checkIfValidVPA(vpa);
                                                        break;
                                                    } else if (i == bankHandler.getPsp().length - 1) {
                                                        ((PaymentActivity) getActivity()).transactionError("ERROR_BELBEVEL_011", "Kindly enter your valid VPA to proceed.");
                                                    }
                                                }
                                            } else {
                                                // A handler with neither configurations nor PSPs
                                                // validates the VPA as given.
                                                selectedMode = MODE_VPA;
                                                checkIfValidVPA(vpa);
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // An SDK bank code only hides the VPA choices and passes empty card data.
                        // No request is sent from this block.
                        if (pmiData.getBanks().getUPIIntentSDK() != null) {
                            List<String> sdkBankCodes = new ArrayList<>();
                            List<BankEntry> sdkTopBanks = pmiData.getBanks().getUPIIntentSDK().getTopBanks();
                            if (sdkTopBanks != null) {
                                for (BankEntry entry : sdkTopBanks) {
                                    sdkBankCodes.add(entry.getBankCode());
                                    if (entry.getBankCode() != null && entry.getBankCode().equalsIgnoreCase(selected_bank_code)) {
                                        btnVPA.setVisibility(View.GONE);
                                        rv_upi.setVisibility(View.GONE);
                                        lytNote.setVisibility(View.GONE);
                                        data = new CardData();
                                        dataPasser.cardDataFromFragment(data);
                                    }
                                }
                            }

                            List<BankEntry> sdkOtherBanks = pmiData.getBanks().getUPIIntentSDK().getOtherBanks();
                            if (sdkOtherBanks != null) {
                                for (BankEntry entry : sdkOtherBanks) {
                                    sdkBankCodes.add(entry.getBankCode());
                                    if (entry.getBankCode() != null && entry.getBankCode().equalsIgnoreCase(selected_bank_code)) {
                                        btnVPA.setVisibility(View.GONE);
                                        rv_upi.setVisibility(View.GONE);
                                        lytNote.setVisibility(View.GONE);
                                        data = new CardData();
                                        dataPasser.cardDataFromFragment(data);
                                    }
                                }
                            }
                        }


                    }
                }
            } else {

                /*------ Load the data into the list  -------*/
                lyt_upi.setVisibility(View.VISIBLE);
                // prepareListData must run first, since it builds the adapter and vault list that
                // setListData reads and it picks the default collect bank code.
                prepareListData();
                setListData();


                // The apps button shows only when UPI apps are installed and the UPIIntent group
                // has banks. It may already be visible from the SDK block above.
                if(lst_upiApps.size() > 0) {
                    if (pmiData.getBanks().getUPIIntent().getTopBanksCount() > 0) {
                        btnApps.setVisibility(View.VISIBLE);
                    }
                    if (pmiData.getBanks().getUPIIntent().getOtherBanksCount() > 0) {
                        btnApps.setVisibility(View.VISIBLE);
                    }
                }

                // Without the apps option, clicking the VPA button in code shows the handler grid
                // and sets MODE_VPA. The button is then hidden because it is the only choice.
                if(btnApps.getVisibility() == View.GONE) {
                    btnVPA.performClick();
                    btnVPA.setVisibility(View.GONE);
                }

                // Both buttons are shown only when apps are available and the Upi group lists at
                // least one collect bank.
                if(btnApps.getVisibility()== View.VISIBLE && pmiData.getBanks().getUpi() != null && (pmiData.getBanks().getUpi().getTopBanksCount() > 0 || pmiData.getBanks().getUpi().getOtherBanksCount() > 0)) {
                    btnVPA.setVisibility(View.VISIBLE);
                }

                // With apps but no collect banks, the app grid opens at once and the VPA button is
                // hidden.
                if(btnApps.getVisibility()== View.VISIBLE && (pmiData.getBanks().getUpi() == null || (pmiData.getBanks().getUpi().getTopBanksCount() == 0 && pmiData.getBanks().getUpi().getOtherBanksCount() == 0))) {
                    btnApps.performClick();
                    btnVPA.setVisibility(View.GONE);
                }

                // In single-mode checkouts the saved-VPA container follows the vault count,
                // overriding what setListData chose.
                if (singleModeSelected == true) {
                    if (pmiData.getCustomerVault() != null && pmiData.getCustomerVault().getVpaVaultCount() > 0) {
                        container_vault_vpa.setVisibility(View.VISIBLE);
                    } else {
                        container_vault_vpa.setVisibility(View.GONE);
                    }
                }
            }
        }


        // Keeps rememberVault and the checkout's isRegistration flag in step (Y when checked, N
        // when not). setChecked(false) elsewhere also fires this when the box was checked.
        chkSaveVPA.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                rememberVault = isChecked;

                String isRegistration = "N";
                if (rememberVault) {
                    isRegistration = "Y";
                }
                checkoutData.setTransactionIsRegistration(isRegistration);
            }
        });

        return v;
    }

    /**
     * Reconfigures the VPA form for the tapped handler. The id others allows free VPA entry, PSP
     * suffixes show as text or a spinner, and configurations hide the VPA entry. It also updates
     * selected_bank_code and bankName, which the pay button and the reply logging use.
     */
    private void handleUPIHandlerClick(int position) {
        selected_app_pos = position;
        lytNote.setVisibility(View.VISIBLE);
        String[] psp = mUpiHandlers.get(position).getPsp();
        selected_bank_code = mUpiHandlers.get(position).getBankCode();
        bankName = mUpiHandlers.get(position).getText();
        UpiConfiguration[] configs = mUpiHandlers.get(position).getConfigurations();
        previousSelectedPosition = position;
        // The others handler takes a full VPA typed by the user, so both PSP widgets stay hidden.
        if (mUpiHandlers.get(position).getId().equalsIgnoreCase("others")) {
            llPSP.setVisibility(View.VISIBLE);
            lytConfigs.setVisibility(View.GONE);
            lytNote.setVisibility(View.VISIBLE);
            txtPSP.setVisibility(View.GONE);
            spnPSP.setVisibility(View.GONE);
            chkSaveVPA.setVisibility(View.VISIBLE);
            chkSaveVPA.setText(getResources().getString(getResources().getIdentifier("belbevel_upi_checkbox_label", "string", getActivity().getPackageName())));
            String consumerId = checkoutData.getMerchantRequestPayload().getConsumer().getIdentifier();
            // Without a consumer identifier the save box is forced unchecked, greyed to half alpha
            // and made unclickable, so rememberVault stays false.
            if (consumerId == null || consumerId.isEmpty()) {
                chkSaveVPA.setChecked(false);
                chkSaveVPA.setClickable(false);
                chkSaveVPA.setAlpha(0.5f);
            }
        } else if (psp != null && psp.length > 0 && configs != null && configs.length == 0) {
            // This branch needs configs to be a non-null empty array. A handler with PSPs but null
            // configurations matches no branch, and the form keeps its previous layout.
            lytConfigs.setVisibility(View.GONE);
            lytNote.setVisibility(View.VISIBLE);
            llPSP.setVisibility(View.VISIBLE);
            chkSaveVPA.setVisibility(View.VISIBLE);
            // One PSP shows as fixed text, for example @psp1. Several PSPs fill a spinner with a
            // placeholder first, so real choices start at position 1.
            if (psp.length == 1) {
                txtPSP.setText("@" + mUpiHandlers.get(position).getPsp()[0]);
                txtPSP.setVisibility(View.VISIBLE);
                spnPSP.setVisibility(View.GONE);
            } else {
                List<String> pspList = new ArrayList<>();
                pspList.add("Select Bank");
                for (int i = 0; i < psp.length; i++) {
                    pspList.add("@" + psp[i]);
                }
                txtPSP.setVisibility(View.GONE);
                ArrayAdapter<String> pspAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, pspList);
                spnPSP.setAdapter(pspAdapter);
                spnPSP.setVisibility(View.VISIBLE);
            }
            chkSaveVPA.setText(getResources().getString(getResources().getIdentifier("belbevel_upi_checkbox_label", "string", getActivity().getPackageName())));
            String consumerId = checkoutData.getMerchantRequestPayload().getConsumer().getIdentifier();
            if (consumerId == null || consumerId.isEmpty()) {
                chkSaveVPA.setChecked(false);
                chkSaveVPA.setClickable(false);
                chkSaveVPA.setAlpha(0.5f);
            }
        } else if (configs != null && configs.length > 0) {
            // Configurations mean the PaymentsClient path needs no VPA, so the PSP row is hidden.
            // The pay button checks this hidden state to choose MODE_GPAY.
            llPSP.setVisibility(View.GONE);
            txtPSP.setVisibility(View.GONE);
            chkSaveVPA.setVisibility(View.VISIBLE);
            chkSaveVPA.setText(getResources().getString(getResources().getIdentifier("belbevel_upi_checkbox_label", "string", getActivity().getPackageName())));
            String consumerId = checkoutData.getMerchantRequestPayload().getConsumer().getIdentifier();
            if (consumerId == null || consumerId.isEmpty()) {
                chkSaveVPA.setChecked(false);
                chkSaveVPA.setClickable(false);
                chkSaveVPA.setAlpha(0.5f);
            }
        }
    }

    /**
     * Returns whether the package resolves on this device. A missing package only logs a stack
     * trace and returns false.
     */
    private boolean isAppInstalled(String packageName) {
        PackageManager pm = getActivity().getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean isAppUpiReady(String packageName) {
        Intent upiIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("upi://pay?p"));
        boolean isReady = false;
        for (ResolveInfo info : getActivity().getPackageManager().queryIntentActivities(upiIntent, PackageManager.MATCH_DEFAULT_ONLY)) {
            String appPackage = info.activityInfo.packageName;
            if (appPackage != null && appPackage.equalsIgnoreCase(packageName)) {
                isReady = true;
            }
        }
        return isReady;
    }

    /**
     * Binds the vault adapter and sizes the list to show up to three rows without its own
     * scrolling. An empty vault collapses the list and hides the container.
     */
    private void setListData() {

        list.setAdapter(adapter);
        ViewGroup.LayoutParams params = list.getLayoutParams();
        int cardItemCount = vaultedVPAsData.size();
        if (cardItemCount > 0) {
            container_vault_vpa.setVisibility(View.VISIBLE);


            try {

                // The row height comes from a dimen named by string, plus 30. A missing dimen
                // throws inside this try and the list collapses to height 0.
                int globalConstrainValue = (int) (getResources().getDimension(getResources().getIdentifier("belbevel_vaultedCardsRowHeight", "dimen", getActivity().getPackageName())));

                globalConstrainValue += 30;

                // Worked through with a 150 px row: one item gives 150, two give (180 × 2) − 180 =
                // 180, and three or more give 540.
                if (cardItemCount == 1) {
                    params.height = (globalConstrainValue - 30) * cardItemCount;
                    list.setDividerHeight(0);

                    belbevel_vpa_list_header.setText(getResources().getIdentifier("belbevel_upi_v_heading_label_single", "string", getActivity().getPackageName()));
                } else if (cardItemCount == 2) {
                    params.height = (globalConstrainValue * cardItemCount) - 180;
                } else if (cardItemCount >= 3) {
                    params.height = globalConstrainValue * 3;

                }


                list.setPadding(0, 0, 0, 0);
            } catch (Exception e) {
                params.height = 0;
            }

        } else {
            params.height = 0;
            container_vault_vpa.setVisibility(View.GONE);
        }

        list.setLayoutParams(params);
    }

    /**
     * Builds the vault adapter when the PMI response has saved VPAs. It then picks the default
     * collect bank code: the first top Upi bank with a non-null code, or else the first such other
     * bank.
     */
    private void prepareListData() {

        if (pmiData.getCustomerVault() != null && pmiData.getCustomerVault().getVpaVault() != null && pmiData.getCustomerVault().getVpaVaultCount() > 0) {
            reqPaymentMode = getArguments().getString("belbevel.payment.requestedPaymentMode");
            // The cast needs the vault list to be an ArrayList at run time; any other List type
            // throws ClassCastException.
            vaultedVPAsData = (ArrayList<VaultedVpaData>) pmiData.getCustomerVault().getVpaVault();
            adapter = new VaultedVpaAdapter(getActivity(), getResources().getIdentifier("belbevel_listitem_cardvaulted", "layout", getActivity().getPackageName()), vaultedVPAsData, checkoutData, reqPaymentMode, mServiceManager);

        }


        /* get the default selected bank */

        UpiBanks upiBank = pmiData.getBanks().getUpi();
        if (upiBank != null) {
            int topBanksTotal = upiBank.getTopBanksCount();
            int otherBanksTotal = upiBank.getOtherBanksCount();

            if (topBanksTotal > 0) {
                List<BankEntry> topBanks = upiBank.getTopBanks();
                if (topBanks != null) {
                    for (BankEntry bank : topBanks) {
                        if (bank != null && bank.getBankCode() != null) {
                            selected_bank_code = bank.getBankCode();
                            // Returns as soon as a top bank is found, so other banks are read only
                            // when no top bank has a code.
                            return;
                        }
                    }
                }
            }
            if (otherBanksTotal > 0) {
                List<BankEntry> otherBanks = upiBank.getOtherBanks();
                if (otherBanks != null) {
                    for (BankEntry bank : otherBanks) {
                        if (bank != null && bank.getBankCode() != null) {
                            selected_bank_code = bank.getBankCode();
                            break;
                        }
                    }

                }
            }
        }
    }

    /**
     * The pay button builds the VPA from the edit text and the visible PSP suffix, validates its
     * format, stores it on the checkout and starts server validation. A configured handler skips
     * the VPA and goes straight to a TUI request. The apps and VPA buttons switch grids and mode,
     * and the collect loader's cancel button aborts.
     */
    @Override
    public void onClick(View view) {

        if (view.getId() == getResources().getIdentifier("belbevel_upi_pay_btn", "id", getActivity().getPackageName())) {
            data = new CardData();
            dataPasser.cardDataFromFragment(data);
            // Reads the configurations of the handler at selected_app_pos even if no handler was
            // tapped, which then means handler 0.
            UpiConfiguration[] configs = mUpiHandlers != null ? mUpiHandlers.get(selected_app_pos).getConfigurations() : null;
            if (selected_app_pos > -1) {
                // A visible PSP text means a single-PSP handler. The typed name and the suffix are
                // joined; for example, "name" and "@psp1" give "name@psp1".
                if (txtPSP.getVisibility() == View.VISIBLE) {

                    if (edtVPA.getText().toString() == null || edtVPA.getText().toString().trim().isEmpty()) {
                        Toast.makeText(getActivity(), "Kindly enter your registered VPA to proceed.", Toast.LENGTH_SHORT).show();
                    } else {
                        StringBuffer vpaID = new StringBuffer();
                        vpaID.append(edtVPA.getText().toString().trim());
                        vpaID.append(txtPSP.getText().toString().trim());
                        if (Validation.isValidVPA(vpaID.toString())) {
                            checkoutData.setConsumerVPA(vpaID.toString());
                            checkIfValidVPA(vpaID.toString());
                        } else {
                            Toast.makeText(getActivity(), "Kindly enter your registered VPA to proceed.", Toast.LENGTH_SHORT).show();
                        }
                    }

                } else {
                    // A hidden PSP row together with configurations means the PaymentsClient path,
                    // which needs no VPA.
                    if (llPSP.getVisibility() == View.GONE && configs != null && configs.length > 0) {
                        selectedMode = MODE_GPAY;
                        callUPICreateTxn(selected_bank_code);
                    } else {

                        if (txtPSP.getVisibility() == View.GONE && spnPSP.getVisibility() == View.VISIBLE) {

                            if (edtVPA.getText().toString() == null || edtVPA.getText().toString().trim().isEmpty()) {
                                Toast.makeText(getActivity(), "Kindly enter your registered VPA to proceed.", Toast.LENGTH_SHORT).show();
                            } else {
                                // Position 0 is the "Select Bank" placeholder, so a real PSP must
                                // be chosen before the VPA is built.
                                if (spnPSP.getSelectedItemPosition() > 0) {
                                    StringBuffer vpaID = new StringBuffer();
                                    vpaID.append(edtVPA.getText().toString().trim());
                                    vpaID.append(spnPSP.getSelectedItem().toString().trim());

                                    if (Validation.isValidVPA(vpaID.toString())) {
                                        checkoutData.setConsumerVPA(vpaID.toString());
                                        checkIfValidVPA(vpaID.toString());
                                    } else {
                                        Toast.makeText(getActivity(), "Kindly enter your registered VPA to proceed.", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(getActivity(), "Kindly select bank to proceed.", Toast.LENGTH_SHORT).show();
                                }
                            }


                        } else {
                            // With no PSP widgets the edit text must hold the whole VPA, as for
                            // the others handler.
                            if (edtVPA.getText().toString() == null || edtVPA.getText().toString().trim().isEmpty()) {
                                Toast.makeText(getActivity(), "Kindly enter your registered VPA to proceed.", Toast.LENGTH_SHORT).show();
                            } else {

                                StringBuffer vpaID = new StringBuffer();
                                vpaID.append(edtVPA.getText().toString().trim());
                                if (Validation.isValidVPA(vpaID.toString())) {
                                    checkoutData.setConsumerVPA(vpaID.toString());
                                    checkIfValidVPA(vpaID.toString());
                                } else {
                                    Toast.makeText(getActivity(), "Kindly enter your registered VPA to proceed.", Toast.LENGTH_SHORT).show();
                                }
                            }

                        }
                    }
                }
            }
        } else if (view.getId() == getResources().getIdentifier("belbevel_btn_apps", "id", getActivity().getPackageName())) {
            // Shows the installed-app grid and hides the handler grid and note. Requests start
            // only when an app is tapped.
            rv_upi.setVisibility(View.GONE);
            lytNote.setVisibility(View.GONE);
            selectedMode = MODE_APPS;
            rv_intent_apps.setVisibility(View.VISIBLE);
        } else if (view.getId() == getResources().getIdentifier("belbevel_btn_VPA", "id", getActivity().getPackageName())) {
            // Shows the handler grid for VPA entry and sets MODE_VPA, which the TWD reply uses to
            // start polling.
            rv_upi.setVisibility(View.VISIBLE);
            rv_intent_apps.setVisibility(View.GONE);
            selectedMode = MODE_VPA;
        }else if (view.getId() == getResources().getIdentifier("belbevel_btn_cancel", "id", getActivity().getPackageName())) {
            // The cancel button belongs to the collect loader, which wires it to this listener.
            cancelTransaction();
        }
    }

    /**
     * Handles the storage request made for the icon download. A grant starts the download; a
     * denial adds amazonDto with its launcher icon.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:

                // WRITE starts as granted, so an empty result array, as after an interrupted
                // request, also leads to the download.
                Map<String, Integer> perms = new HashMap<>();
                // Initial
                perms.put(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

                // Fill with results
                for (int i = 0; i < permissions.length; i++) {
                    perms.put(permissions[i], grantResults[i]);
                }

                if (perms.get(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    new DownloadsImage().execute(PaymentService.gatewayUrl(getActivity()) + "CDN/icons/amazonpay.png");

                } else {
                    // On denial the entry is added without a downloaded icon, and the adapter is
                    // told about the new row.
                    appsList.add(amazonDto);
                    upiIntentAdapter.notifyDataSetChanged();
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Handles the UPI app's return and the PaymentsClient result. A success or unclear result
     * starts SV polling at 10 s gaps, and a failure or cancel sends the SV abort.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CALL_UPI) {
            if (resultCode == Activity.RESULT_OK) {
                Log.d("In UPIFrag", "Result OK");
                if (data != null) {
                    Bundle dataBundle = data.getExtras();
                    if (dataBundle != null) {
                        TransactionResult txnResponse = new TransactionResult();
                        Set<String> keys = dataBundle.keySet();
                        if (keys != null && keys.size() > 0) {
                            if (dataBundle.containsKey("Status")) {
                                String status = dataBundle.getString("Status");
                                // FAIL or FAILURE from the UPI app aborts at once without polling.
                                if (status != null && (status.toUpperCase().equalsIgnoreCase("FAIL") || status.toUpperCase().equalsIgnoreCase("FAILURE"))) {
                                    Log.d("In UPIAct", "Payment failed");
                                    makeSVAbortCall();
                                } else if (status != null && status.toUpperCase().equalsIgnoreCase("SUBMITTED")) {
                                    // SUBMITTED only swaps a showing loader for a cancelable one,
                                    // so the user can leave through the back dialog. No poll is
                                    // started.
                                    if (mLoading != null && mLoading.isShowing()) {
                                        hideProgressBar();
                                        showProgressBar(true);
                                    }
                                } else if (status != null && status.toUpperCase().equalsIgnoreCase("PENDING")) {
                                    // Every other outcome, including PENDING, unknown statuses, a
                                    // missing Status key, an empty bundle or no data, polls with
                                    // SV. This sets 10000 ms first so later polls wait 10 s.
                                    millisInFuture = 10000;
                                    makeSVCall();
                                } else {
                                    // The UPI app's reply fields are copied, each prefixed with an
                                    // empty string, so a missing value becomes the text null. The
                                    // server status from SV decides the result.
                                    txnResponse.setStatus("" + status);
                                    if (dataBundle.containsKey("response"))
                                        txnResponse.setResponse("" + dataBundle.getString("response"));
                                    if (dataBundle.containsKey("txnRef"))
                                        txnResponse.setTxnRef("" + dataBundle.getString("txnRef"));
                                    if (dataBundle.containsKey("ApprovalRefNo"))
                                        txnResponse.setApprovalRefNo("" + dataBundle.getString("ApprovalRefNo"));
                                    if (dataBundle.containsKey("txnId"))
                                        txnResponse.setTxnId("" + dataBundle.getString("txnId"));
                                    if (dataBundle.containsKey("responseCode"))
                                        txnResponse.setResponseCode("" + dataBundle.getString("responseCode"));
                                    if (dataBundle.containsKey("TrtxnRef"))
                                        txnResponse.setTrtxnRef("" + dataBundle.getString("TrtxnRef"));

                                    // on transaction complete make the SV call
                                    millisInFuture = 10000;
                                    makeSVCall();
                                }
                            } else {
                                millisInFuture = 10000;
                                makeSVCall();
                            }
                        }
                    } else {
                        millisInFuture = 10000;
                        makeSVCall();
                    }
                } else {
                    millisInFuture = 10000;
                    makeSVCall();
                }
            } else if (resultCode == -4) {
                if (mLoading != null && mLoading.isShowing()) {
                    hideProgressBar();
                    showProgressBar(true);
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // A cancel from the UPI app aborts the transaction on the server.
                makeSVAbortCall();
            }
        } else if (requestCode == GOOGLE_PAY_REQUEST_CODE) {
            // PaymentsClient results use their own request code. OK shows a non-cancelable loader
            // and polls, CANCELED aborts, and other codes do nothing.
            switch (resultCode) {
                case Activity.RESULT_OK:
                    millisInFuture = 10000;
                    showProgressBar(false);
                    makeSVCall();
                    break;
                case Activity.RESULT_CANCELED:
                    makeSVAbortCall();
                    break;
            }
        }
    }
    /**
     * Shows the collect wait dialog: a WebView playing an asset GIF and a cancel button. It
     * replaces mLoading without dismissing any earlier loader.
     */
    private void showUPICollectProgressBar() {
        View view = getLayoutInflater().inflate(getResources().getIdentifier("belbevel_upi_loader", "layout", getActivity().getPackageName()), null);

        WebView myWebView = view.findViewById(getResources().getIdentifier("belbevel_upi_webview", "id", getActivity().getPackageName()));
        myWebView.loadUrl("file:///android_asset/belbevel_loader_gif.gif");

        Button btnCancel = view.findViewById(getResources().getIdentifier("belbevel_btn_cancel", "id", getActivity().getPackageName()));
        // The cancel button's id matches the last branch of onClick, which calls
        // cancelTransaction.
        btnCancel.setOnClickListener(this);


        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity())
                .setView(view);
        mLoading = alert.create();
        mLoading.show();
    }

    /**
     * Builds a loader and stores it in mLoading. A cancelable one opens the leave-payment dialog
     * on cancel. Any dialog still held in mLoading is not dismissed here, so callers swapping
     * loaders call hideProgressBar first.
     */
    private void showProgressBar(boolean isCancel) {
        if (isCancel) {
            mLoading = new SpotsDialog.Builder()
                    .setContext(getActivity())
                    .setMessage(getResources().getString(getResources().getIdentifier("belbevel_loader_label", "string", getActivity().getPackageName())))
                    .setCancelable(isCancel).setCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showBackPressedDialog();
                        }
                    }).build();
        } else {
            mLoading = new SpotsDialog.Builder()
                    .setContext(getActivity())
                    .setMessage(getResources().getString(getResources().getIdentifier("belbevel_loader_label", "string", getActivity().getPackageName())))
                    .setCancelable(isCancel).build();
        }

        mLoading.show();
    }

    /**
     * Safe to call with no loader. Clearing mLoading matters because makeSVCall shows a loader in
     * app mode only when mLoading is null.
     */
    private void hideProgressBar() {
        if (mLoading == null)
            return;
        mLoading.dismiss();
        mLoading = null;
    }

    /**
     * Maps a numeric status to a fixed description and ends the checkout through transactionError,
     * using the number as the error code. Unlisted codes get "Internal error".
     */
    private void handleResultStatusCode(int code) {
        switch (code) {
            case 8:
                ((PaymentActivity) getActivity()).transactionError("" + code, "Internal Error");
                break;
            case 10:
                ((PaymentActivity) getActivity()).transactionError("" + code, "Developer Error");
                break;
            case 405:
                ((PaymentActivity) getActivity()).transactionError("" + code, "Merchant Account Error");
                break;
            case 409:
                ((PaymentActivity) getActivity()).transactionError("" + code, "Buyer Account Error");
                break;
            case 412:
                ((PaymentActivity) getActivity()).transactionError("" + code, "Unsupported API Version");
                break;
            default:
                ((PaymentActivity) getActivity()).transactionError("" + code, "Internal error");
                break;
        }
    }


    /**
     * Downloads the icon on a background thread, caches it and updates amazonDto. It then adds
     * amazonDto to appsList on the main thread.
     */
    class DownloadsImage extends AsyncTask<String, Void, Void> {

        private String dirPath;

        @Override
        protected Void doInBackground(String... strings) {
            URL url = null;
            try {
                url = new URL(strings[0]);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            Bitmap myBitmap = null;
            // try-with-resources closes the stream. A failed connection or read leaves myBitmap
            // null, and no file is written.
            try (InputStream in = url.openConnection().getInputStream()) {
                myBitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Saving runs on the background thread, and only for a downloaded icon, so a failed
            // download leaves no file. The entry joins appsList in onPostExecute, on the main thread.
            if (myBitmap != null) {
                dirPath = saveToInternalStorage(myBitmap);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The entry is added even without a downloaded icon, keeping the launcher icon set in
            // onCreateView.
            appsList.add(amazonDto);
            upiIntentAdapter.notifyDataSetChanged();
        }

        /**
         * Writes the bitmap as PNG at quality 100 to the same imageDir/amazon.png path that
         * onCreateView checks, so later screens use the cached file. It then reloads the file as
         * amazonDto's drawable.
         */
        private String saveToInternalStorage(Bitmap bitmapImage) {
            ContextWrapper cw = new ContextWrapper(getActivity());
            File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
            File mypath=new File(directory,"amazon.png");

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(mypath);
                // Use the compress method on the BitMap object to write image to the OutputStream
                bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    fos.flush();
                    fos.close();

                    // Reads back from the saved file rather than wrapping the bitmap, so the icon
                    // shown matches the cached copy.
                    Drawable d = Drawable.createFromPath(mypath.getAbsolutePath());
                    if (d != null) {
                        amazonDto.setDrawable(d);
                    }

                    // Asks the media scanner to index the file. The completion callback does
                    // nothing.
                    MediaScannerConnection.scanFile(getActivity(), new String[]{mypath.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The return value is the directory, not the file path.
            return directory.getAbsolutePath();
        }
    }

    /**
     * POSTs a JSON body to a URL on a background thread and handles the VPA validation reply on
     * the main thread. On success it starts the collect request; otherwise it reports the failure.
     */
    public class GetJsonTask extends AsyncTask<Void, Void, JSONObject> {
        private String URL;
        private JSONObject jsonObjSend;

        public GetJsonTask(String URL, JSONObject jsonObjSend) {
            this.URL = URL;
            this.jsonObjSend = jsonObjSend;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            try {
                java.net.URL url = new URL(this.URL);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                // Sends the body as UTF-8 JSON and asks for JSON back. setDoOutput(true) is needed
                // before getOutputStream.
                urlConnection.setRequestProperty("Content-Type", "application/json; utf-8");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setDoOutput(true);
                String jsonInputString = jsonObjSend.toString();
                OutputStream os = urlConnection.getOutputStream();
                byte[] input = jsonInputString.getBytes("utf-8");
                os.write(input, 0, input.length);
                os.close();
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                StringBuilder response = new StringBuilder();
                String responseLine = null;
                // Each line is trimmed and the lines are joined with no separator, so the body is
                // parsed as one compact string.
                while ((responseLine = br.readLine()) != null) {
                    response.append(responseLine.trim());
                }
                br.close();
                urlConnection.disconnect();
                System.out.println(response.toString());
                return new JSONObject(response.toString());

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Any URL, I/O or JSON error yields null, which onPostExecute treats as a failed
            // validation.
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            try {
                // Success requires a status field whose string value is "true", ignoring case. Any
                // other value, a missing field or a null result takes the error branch.
                if (result != null && result.has("status") && result.getString("status") != null && result.getString("status").equalsIgnoreCase("true")) {
                    // For user-entered VPAs the final VPA is rebuilt from the form, joining the
                    // text and whichever PSP widget is visible inside the PSP row.
                    // Merchant-initiated checkouts keep the payload VPA.
                    if(checkoutData.getMerchantRequestPayload().getTransaction().getMerchantInitiated().equalsIgnoreCase("Y") != true) {
                        StringBuffer vpaID = new StringBuffer();
                        vpaID.append(edtVPA.getText().toString().trim());
                        if (llPSP.getVisibility() == View.VISIBLE) {
                            if (txtPSP.getVisibility() == View.VISIBLE) {
                                vpaID.append(txtPSP.getText().toString().trim());
                            } else if (spnPSP.getVisibility() == View.VISIBLE) {
                                vpaID.append(spnPSP.getSelectedItem().toString().trim());

                            }
                        }
                        checkoutData.setConsumerVPA(vpaID.toString());
                    }

                    // Hides the keyboard so the collect wait dialog is not covered.
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(edtVPA.getWindowToken(), 0);

                    // Sends the collect request with the current bank code as a non-vaulted VPA,
                    // so the request type is TWU or TWUR.
                    callVPAFromUser(selected_bank_code, false);

                } else {

                    // A failed validation ends merchant-initiated checkouts with
                    // ERROR_BELBEVEL_011, using the server message when it is non-empty.
                    // User-entered VPAs only get a toast so they can retry.
                    if(checkoutData.getMerchantRequestPayload().getTransaction().getMerchantInitiated().equalsIgnoreCase("Y"))
                    {
                        if(result != null && result.has("message") && result.getString("message") != null && !result.getString("message").isEmpty()){
                            ((PaymentActivity) getActivity()).transactionError("ERROR_BELBEVEL_011", result.getString("message"));
                        }else{
                            ((PaymentActivity) getActivity()).transactionError("ERROR_BELBEVEL_011", "CHECKOUT OBJECT VALIDATION FAILED");
                        }
                    }else {

                        if (result != null && result.has("message") && result.getString("message") != null && !result.getString("message").isEmpty()) {
                            Toast.makeText(getActivity(), result.getString("message"), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), "Kindly enter your registered VPA to proceed.", Toast.LENGTH_SHORT).show();
                        }
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the merchant code, merchant transaction id and VPA to the gateway's VPA validation
     * endpoint. The check is asynchronous and the method returns before it completes, so the
     * outcome is handled only in GetJsonTask.onPostExecute.
     */
    private boolean checkIfValidVPA(String vpa) {
        JSONObject postData = new JSONObject();
        try {
            postData.put("merchantCode", checkoutData.getMerchantRequestPayload().getMerchant().getIdentifier());
            postData.put("merchantTranId", checkoutData.getMerchantRequestPayload().getTransaction().getIdentifier());
            postData.put("vpa_id", vpa);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        GetJsonTask getJsonTask = new GetJsonTask(PaymentService.gatewayUrl(getActivity()) + "api/CommonAPI/VPAValidation", postData);
        getJsonTask.execute();
        return false;
    }

    /**
     * Marks the checkout as a TUI request with the given bank code and sends it with a
     * non-cancelable loader. The TWD reply then decides what happens next from selectedMode.
     * Offline, it posts InternetStatusEvent(false) and sends nothing.
     */
    public void callUPICreateTxn(String bankCode) {
        try {
            if (NetworkStateReceiver.isOnline(getActivity())) {
                try {
                    if (checkoutData != null) {
                        // Sets startTime, which the reply and error handlers use for elapsed-time
                        // logging.
                        startTime = new Date();
                        checkoutData.setTransactionRequestType("TUI");
                        checkoutData.setPaymentMethodToken(bankCode);
                        request_payload = checkoutData.getMerchantRequestPayload();
                        showProgressBar(false);
                        mServiceManager.callTUIRequest(request_payload, getActivity());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ((PaymentActivity) getActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_003", "DEFAULT ERROR");
                }
            } else {
                //show pop up for internet connection
                EventBus.getDefault().post(new InternetStatusEvent(false));
            }
        } catch (Exception e) {
            e.printStackTrace();
            ((PaymentActivity) getActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_003", "DEFAULT ERROR");
        }
    }

    /**
     * Sends a VPA payment request. The type is TWVU for a saved VPA. For a typed VPA it is TWUR
     * when rememberVault is set (with isRegistration Y), and TWU otherwise (with N).
     */
    public void callVPAFromUser(String bankCode, boolean isVaultedVpa) {
        try {
            if (NetworkStateReceiver.isOnline(getActivity())) {
                try {
                    if (checkoutData != null) {
                        startTime = new Date();
                        String txnRequestType = "TWU";
                        if (isVaultedVpa) {
                            txnRequestType = "TWVU";
                        } else {
                            if (rememberVault) {
                                checkoutData.setTransactionIsRegistration("Y");
                                txnRequestType = "TWUR";
                            } else {
                                checkoutData.setTransactionIsRegistration("N");
                                txnRequestType = "TWU";
                            }
                        }
                        checkoutData.setTransactionRequestType(txnRequestType);
                        checkoutData.setPaymentMethodToken(bankCode);
                        request_payload = checkoutData.getMerchantRequestPayload();
                        // Opens the collect loader only if none is showing, so a loader shown
                        // earlier by the merchant-initiated path is kept.
                        if ((mLoading == null) || (!(mLoading.isShowing()))) {
                            showUPICollectProgressBar();
                        }

                        mServiceManager.callTUIRequest(request_payload, getActivity());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ((PaymentActivity) getActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_003", "DEFAULT ERROR");
                }
            } else {
                //show pop up for internet connection
                EventBus.getDefault().post(new InternetStatusEvent(false));
            }
        } catch (Exception e) {
            e.printStackTrace();
            ((PaymentActivity) getActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_003", "DEFAULT ERROR");
        }
    }

    /**
     * Stops polling and aborts on the server. Raising omvCallCount to 28 puts it above
     * ENTER_VPA_COUNT_VALUE (27), so a collect timer that still fires skips its poll and a later
     * 0396 reply in VPA mode aborts.
     */
    public void cancelTransaction() {
        omvCallCount = 28;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        makeSVAbortCall();
    }

    /**
     * Sends an SV status request built from a fresh Checkout with only the merchant, device,
     * amount, currency, token, date-time and consumer fields. The checkout itself is left
     * unchanged. The reply arrives as SessionResponseEvent.
     */
    private void makeSVCall() {
        try {
            if (NetworkStateReceiver.isOnline(getActivity())) {
                try {
                    if (checkoutData != null) {
                        startTime = new Date();
                        Checkout objCheckout = new Checkout();
                        objCheckout.setMerchantIdentifier(checkoutData.getMerchantRequestPayload().getMerchant().getIdentifier());
                        objCheckout.setTransactionDeviceIdentifier(checkoutData.getMerchantRequestPayload().getTransaction().getDeviceIdentifier());
                        objCheckout.setTransactionAmount(checkoutData.getMerchantRequestPayload().getTransaction().getAmount());
                        objCheckout.setTransactionCurrency(checkoutData.getMerchantRequestPayload().getTransaction().getCurrency());
                        if (txnID != null) {
                            // Removes the TPS text from the token; for example, "TPS12345" becomes
                            // "12345". replace removes every occurrence, not just the leading one.
                            if (txnID.startsWith("TPS")) {
                                objCheckout.setTransactionToken(txnID.replace("TPS", ""));
                            } else {
                                objCheckout.setTransactionToken(txnID);
                            }
                        }
                        objCheckout.setTransactionDateTime(checkoutData.getMerchantRequestPayload().getTransaction().getDateTime());
                        objCheckout.setTransactionRequestType("SV");
                        objCheckout.setConsumerIdentifier(checkoutData.getMerchantRequestPayload().getConsumer().getIdentifier());
                        request_payload = objCheckout.getMerchantRequestPayload();
                        // In app mode a loader is shown only if none is held, so a cancelable
                        // loader swapped in after SUBMITTED stays in place.
                        if (selectedMode == MODE_APPS && mLoading == null) {
                            showProgressBar(false);
                        }
                        mServiceManager.callSVRequest(request_payload, getActivity());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ((PaymentActivity) getActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_003", "DEFAULT ERROR");
                }
            } else {
                //show pop up for internet connection
                EventBus.getDefault().post(new InternetStatusEvent(false));
            }
        } catch (Exception e) {
            e.printStackTrace();
            ((PaymentActivity) getActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_003", "DEFAULT ERROR");
        }
    }

    /**
     * Sends an SV request marked ABORT, carrying the transaction identifier as well as the SV
     * fields. The reply arrives as ReceiptResponseEvent, and the host activity's loader is shown
     * meanwhile.
     */
    private void makeSVAbortCall() {
        try {
            if (NetworkStateReceiver.isOnline(getActivity())) {
                try {
                    if (checkoutData != null) {
                        startTime = new Date();
                        Checkout objCheckout = new Checkout();
                        objCheckout.setMerchantIdentifier(checkoutData.getMerchantRequestPayload().getMerchant().getIdentifier());
                        objCheckout.setTransactionDeviceIdentifier(checkoutData.getMerchantRequestPayload().getTransaction().getDeviceIdentifier());
                        objCheckout.setTransactionAmount(checkoutData.getMerchantRequestPayload().getTransaction().getAmount());
                        objCheckout.setTransactionCurrency(checkoutData.getMerchantRequestPayload().getTransaction().getCurrency());
                        objCheckout.setTransactionIdentifier(checkoutData.getMerchantRequestPayload().getTransaction().getIdentifier());
                        objCheckout.setTransactionType("ABORT");
                        if (txnID != null) {
                            if (txnID.startsWith("TPS")) {
                                // Drops the first three characters, so "TPS12345" becomes "12345",
                                // the same token makeSVCall sends.
                                objCheckout.setTransactionToken(txnID.substring(3));
                            } else {
                                objCheckout.setTransactionToken(txnID);
                            }
                        }
                        objCheckout.setTransactionDateTime(checkoutData.getMerchantRequestPayload().getTransaction().getDateTime());
                        objCheckout.setTransactionRequestType("SV");
                        objCheckout.setConsumerIdentifier(checkoutData.getMerchantRequestPayload().getConsumer().getIdentifier());

                        request_payload = objCheckout.getMerchantRequestPayload();
                        ((PaymentActivity) getActivity()).showProgressLoader();
                        mServiceManager.callSVAbortRequest(request_payload, getActivity());
                    }
                } catch (Exception e) {
                    ((PaymentActivity) getActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_003", "DEFAULT ERROR");
                }
            } else {
                //show pop up for internet connection
                EventBus.getDefault().post(new InternetStatusEvent(false));
            }
        } catch (Exception e) {
            ((PaymentActivity) getActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_003", "DEFAULT ERROR");
        }
    }

    /**
     * Sends a T request with payment method type N and the given code, logging and doing nothing
     * for a null or empty code. The reply arrives as TransactionResponseEvent.
     */
    private void networkCallWithBankCode(String code) {
        if (code != null && !code.isEmpty()) {
            Constant.showOutputLog(FRAGMENT_TAG, " ==>>  BankCode is : " + selected_bank_code);
            try {
                if (NetworkStateReceiver.isOnline(getActivity())) {
                    try {
                        if (checkoutData != null) {
                            startTime = new Date();
                            // Writes the request type, method type and token into the shared
                            // checkout, so later requests built from it carry these values unless
                            // they overwrite them.
                            checkoutData.setTransactionRequestType("T");
                            checkoutData.setPaymentMethodType("N");
                            checkoutData.setPaymentMethodToken(code);

                            request_payload = checkoutData.getMerchantRequestPayload();
                            ((PaymentActivity) getActivity()).showProgressLoader();
                            mServiceManager.callTRequest(request_payload, getActivity());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ((PaymentActivity) getActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_003", "DEFAULT ERROR");
                    }
                } else {
                    //show pop up for internet connection
                    EventBus.getDefault().post(new InternetStatusEvent(false));
                }
            } catch (Exception e) {
                e.printStackTrace();
                ((PaymentActivity) getActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_003", "DEFAULT ERROR");
            }
        } else {
            Constant.showOutputLog(FRAGMENT_TAG, " BankCode is EMPTY or NULL");
        }
    }

    /**
     * Handles the reply to a T request. It hides the loader and logs PASS or FAIL with the elapsed
     * time. An empty error code opens the bank page; any other code ends the checkout with the
     * server's code and description.
     */
    @Subscribe
    public void onEvent(TransactionResponseEvent event) {   //Event received from serviceManager

        Constant.showOutputLog(FRAGMENT_TAG, "got T response");

        hideProgressBar();

        if (event.getResponse() != null) {
            EventLogger.callEventLogging("T", "click", "button:UPISubmit", (new Date().getTime() - startTime.getTime()), "PASS", checkoutData, "UPI", bankName, "", "", mServiceManager, getActivity());
            Constant.showOutputLog(FRAGMENT_TAG, event.getResponse().toString());
            try {
                // Success is an empty error code. A missing error object throws into the catch and
                // shows ERROR_BELBEVEL_003.
                if (event.getResponse().getPaymentMethod().getError().getCode().isEmpty()) {
                    PaymentMethodResponse paymentmethodResponse = event.getResponse().getPaymentMethod();
                    if (paymentmethodResponse != null) {
                        prepareWebviewData(paymentmethodResponse);
                    } else {
                        Constant.showOutputLog(FRAGMENT_TAG, "got NULL PaymentMethod value in T response");
                    }
                } else {
                    ((PaymentActivity) getActivity()).transactionError(event.getResponse().getPaymentMethod().getError().getCode(), event.getResponse().getPaymentMethod().getError().getDesc());
                }
            } catch (Exception e) {
                e.printStackTrace();
                ((PaymentActivity) getActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_003", "DEFAULT ERROR");
            }
        } else {
            EventLogger.callEventLogging("T", "click", "button:UPISubmit", (new Date().getTime() - startTime.getTime()), "FAIL", checkoutData, "UPI", bankName, "", "", mServiceManager, getActivity());
            Constant.showOutputLog(FRAGMENT_TAG, "Null T response");
        }
    }

    /**
     * For a NET authentication reply, opens WebViewActivity to POST the bank parameters to the ACS
     * URL. Any other subtype is only logged.
     */
    private void prepareWebviewData(PaymentMethodResponse paymentmethodResponse) {
        try {
            Map<String, String> params = new HashMap<>();
            StringBuilder sb = new StringBuilder();
            List parameterMap = new ArrayList<>();
            String authSubtype = paymentmethodResponse.getAuthentication().getSubType();

            if (authSubtype != null && authSubtype.equalsIgnoreCase("NET")) {
                String acsUrl = paymentmethodResponse.getACS().getBankAcsUrl();
                if (acsUrl != null && !acsUrl.equalsIgnoreCase("")) {
                    parameterMap = paymentmethodResponse.getACS().getBankAcsParams();
                    Intent intent = new Intent(getActivity(), WebViewActivity.class);
                    intent.putExtra("web_url", acsUrl);
                    // Flattens every map in the parameter list into one map, so a repeated key
                    // keeps its last value. The pairs are then joined as a form body; for example,
                    // a=1 and b=x y give "a=1&b=x+y&". Order follows the HashMap and is not fixed.
                    if (parameterMap.size() > 0) {
                        for (Object maps : parameterMap) {
                            Set entries = ((Map) maps).entrySet();
                            for (Iterator iterator = entries.iterator(); iterator.hasNext(); ) {
                                Map.Entry entry = (Map.Entry) iterator.next();
                                params.put(entry.getKey().toString(), entry.getValue().toString());
                            }
                        }
                        for (Object parameter : params.keySet()) {
                            //append parameters
                            sb.append(parameter.toString()).append("=").append(URLEncoder.encode(params.get(parameter.toString()), "UTF-8")).append("&");
                        }
                        intent.putExtra("req_load_type", "posturl");
                        String str = sb.toString();
                        // Removes the trailing ampersand added after the last pair.
                        intent.putExtra("req_load_type_param", str.substring(0, str.length() - 1));
                    } else {
                        // without parameters
                        intent.putExtra("req_load_type", "posturl");
                        intent.putExtra("req_load_type_param", "");
                    }
                    // Started from the activity with request code 2, so the result goes to the
                    // host activity's onActivityResult, not to this fragment's.
                    getActivity().startActivityForResult(intent, 2);      // call activity for result

                } else {
                    ((PaymentActivity) getActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_004", "INVALID URL");
                }
            }else{
                Constant.showOutputLog(FRAGMENT_TAG, "subtype is not NET type=================>>>");
            }
        } catch (Exception e) {
            ((PaymentActivity) getActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_003", "DEFAULT ERROR");
        }
    }

    /**
     * Handles the TWD reply to a TUI or VPA request. Status 0398 continues the flow chosen by
     * selectedMode: deep link, PaymentsClient or a collect poll timer. Any other status ends the
     * checkout. In VPA mode the collect loader stays up for the polling that follows.
     */
    @Subscribe
    public void onEvent(PaymentStatusResponseEvent event) {
        Constant.showOutputLog(FRAGMENT_TAG, "got TWD response");

        // Only the app and PaymentsClient paths drop the loader here. VPA mode keeps the collect
        // dialog showing while it polls.
        if(selectedMode == MODE_APPS || selectedMode == MODE_GPAY) {
            hideProgressBar();
        }
        if (event.getResponse() != null) {
            long TWMillis = (new Date().getTime() - startTime.getTime());
            EventLogger.callEventLogging(rememberVault ? "TWUR" : "TWU", "click", "button:UPISubmit", TWMillis, "PASS", checkoutData, "UPI", bankName, "", "", mServiceManager, getActivity());
            Constant.showOutputLog(FRAGMENT_TAG, event.getResponse().toString());
            try {
                // Only 0398 continues the payment; every other status goes to the final branch
                // below.
                if (event.getResponse().getPaymentMethod().getPaymentTransaction().getStatusCode().equalsIgnoreCase("0398")) {
                    if(selectedMode==MODE_APPS) {
                        // vpa is reset so a missing vpa_name segment leaves it null and the deep
                        // link is not sent.
                        vpa = null;
                        String additionalDetails = event.getResponse().getMerchantAdditionalDetails();
                        String currency = null;
                        String suffix = null;
                        String prefix = null;
                        if (additionalDetails != null && !additionalDetails.isEmpty()) {
                            // Splits on "}{" and strips braces, so
                            // "{vpa_name:pay@bank}{currency:INR}" yields "vpa_name:pay@bank" and
                            // "currency:INR". The second piece after ":" becomes the value, so a
                            // colon inside a value cuts it short.
                            String[] addArray = additionalDetails.split("\\}\\{");
                            if (addArray != null && addArray.length > 0) {
                                for (int i = 0; i < addArray.length; i++) {
                                    String content = addArray[i].replace("{", "").replace("}", "");
                                    // Keys are matched by substring in this order, and the first
                                    // match wins for a segment.
                                    if (content.contains(VPA_NAME)) {
                                        String[] contentData = content.split(":");
                                        if (contentData != null && contentData.length > 1) {
                                            vpa = contentData[1];
                                        }
                                    } else if (content.contains(CURRENCY)) {
                                        String[] contentData = content.split(":");
                                        if (contentData != null && contentData.length > 1) {
                                            currency = contentData[1];
                                        }
                                    } else if (content.contains(PREFIX)) {
                                        String[] contentData = content.split(":");
                                        if (contentData != null && contentData.length > 1) {
                                            prefix = contentData[1];
                                        }
                                    } else if (content.contains(SUFFIX)) {
                                        String[] contentData = content.split(":");
                                        if (contentData != null && contentData.length > 1) {
                                            suffix = contentData[1];
                                        }
                                    }
                                }
                            }
                        }

                        // txnID is replaced only by a non-empty identifier, so an earlier value
                        // survives a reply without one.
                        if (event.getResponse().getPaymentMethod().getPaymentTransaction() != null && event.getResponse().getPaymentMethod().getPaymentTransaction().getIdentifier() != null && !event.getResponse().getPaymentMethod().getPaymentTransaction().getIdentifier().isEmpty()) {
                            txnID = event.getResponse().getPaymentMethod().getPaymentTransaction().getIdentifier();
                        }


                        // The deep link is sent only with a payee VPA, currency and transaction
                        // id. If any is missing nothing is launched, and the loader has already
                        // been hidden.
                        if (vpa != null && !vpa.isEmpty() && currency != null && !currency.isEmpty() && txnID != null && !txnID.isEmpty()) {

                            String referenceNo = txnID;
                            String merchantCode = null;
                            String merchantName =null;
                            // A UPIIntent request with a merchant name in the payload uses the
                            // payload's name and category code. All other cases use the PMI
                            // response's.
                            if(reqPaymentMode!=null && reqPaymentMode.equalsIgnoreCase("UPIIntent") && checkoutData.getMerchantRequestPayload().getMerchantAdditionalParams().getMerchantName() != null && !checkoutData.getMerchantRequestPayload().getMerchantAdditionalParams().getMerchantName().isEmpty()){
                                merchantName = checkoutData.getMerchantRequestPayload().getMerchantAdditionalParams().getMerchantName();
                                merchantCode = checkoutData.getMerchantRequestPayload().getMerchantAdditionalParams().getMerchantCategoryCode();
                            } else {
                                merchantName = pmiData.getMerchantName();
                                merchantCode = pmiData.getMerchantCategoryCode();
                            }

                            // A prefix is added only when txnID lacks TPS; for example, txnID
                            // "987" with prefix "TPS" gives reference "TPS987".
                            if (referenceNo != null && !referenceNo.startsWith("TPS") && prefix != null && !prefix.isEmpty()) {
                                referenceNo = prefix + txnID;
                            }

                            // Builds the standard UPI pay URI. Only the merchant name is encoded,
                            // with spaces kept, while the VPA, code, reference, amount and
                            // currency go in as they are.
                            Uri uri = Uri.parse("upi://pay?pn=" + Uri.encode(merchantName, " ") +
                                    "&pa=" + vpa +
                                    "&mc=" + merchantCode +
                                    "&tr=" + referenceNo +
                                    "&am=" + checkoutData.getMerchantRequestPayload().getTransaction().getAmount() +
                                    "&cu=" + currency);

                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            // Pinning the package opens the chosen app directly instead of a
                            // chooser. The requested-mode path takes the package from the payload;
                            // the tap path takes it from appsList at upiPos. With no tap (a bank code
                            // that chose the app path) no package is pinned and the user picks the app.
                            if (reqPaymentMode != null && reqPaymentMode.equalsIgnoreCase("UPIIntent")) {
                                intent.setPackage(checkoutData.getMerchantRequestPayload().getMerchantAdditionalParams().getUpiDto().getPackageName());
                            } else if (upiPos > -1) {
                                intent.setPackage(appsList.get(upiPos).getPackageName());
                            }
                            // Started from the fragment so the result reaches this fragment's
                            // onActivityResult with CALL_UPI.
                            startActivityForResult(intent, CALL_UPI);

                        }
                    }else if(selectedMode==MODE_GPAY){
                        // The PaymentsClient path parses the same additional-details format and
                        // needs the same three values before building its request.
                        vpa = null;
                        String additionalDetails = event.getResponse().getMerchantAdditionalDetails();
                        String currency = null;
                        String suffix = null;
                        String prefix = null;
                        if (additionalDetails != null && !additionalDetails.isEmpty()) {
                            String[] addArray = additionalDetails.split("\\}\\{");
                            if (addArray != null && addArray.length > 0) {
                                for (int i = 0; i < addArray.length; i++) {
                                    String content = addArray[i].replace("{", "").replace("}", "");
                                    if (content.contains(VPA_NAME)) {
                                        String[] contentData = content.split(":");
                                        if (contentData != null && contentData.length > 1) {
                                            vpa = contentData[1];
                                        }
                                    } else if (content.contains(CURRENCY)) {
                                        String[] contentData = content.split(":");
                                        if (contentData != null && contentData.length > 1) {
                                            currency = contentData[1];
                                        }
                                    } else if (content.contains(PREFIX)) {
                                        String[] contentData = content.split(":");
                                        if (contentData != null && contentData.length > 1) {
                                            prefix = contentData[1];
                                        }
                                    } else if (content.contains(SUFFIX)) {
                                        String[] contentData = content.split(":");
                                        if (contentData != null && contentData.length > 1) {
                                            suffix = contentData[1];
                                        }
                                    }
                                }
                            }
                        }

                        if (event.getResponse().getPaymentMethod().getPaymentTransaction() != null && event.getResponse().getPaymentMethod().getPaymentTransaction().getIdentifier() != null && !event.getResponse().getPaymentMethod().getPaymentTransaction().getIdentifier().isEmpty()) {
                            txnID = event.getResponse().getPaymentMethod().getPaymentTransaction().getIdentifier();
                        }


                        if (vpa != null && !vpa.isEmpty() && currency != null && !currency.isEmpty() && txnID != null && !txnID.isEmpty()) {

                            // Builds two requests at API version 2.0. One is the payment data
                            // request with the amount, currency and a UPI method carrying payee,
                            // reference, category code and transaction id; the other is the
                            // readiness check with only the UPI method type.
                            JSONObject paymentDataRequest = new JSONObject();
                            JSONObject isReadyToPayRequest = new JSONObject();

                            try {

                                paymentDataRequest.put("apiVersion", 2);
                                paymentDataRequest.put("apiVersionMinor", 0);

                                JSONObject transactionInfo = new JSONObject();
                                transactionInfo.put("currencyCode", currency);
                                transactionInfo.put("totalPriceStatus", "FINAL");
                                transactionInfo.put("totalPrice", checkoutData.getMerchantRequestPayload().getTransaction().getAmount());
                                paymentDataRequest.put("transactionInfo", transactionInfo);

                                JSONObject paymentMethodObject = new JSONObject();
                                paymentMethodObject.put("type", "UPI");

                                JSONObject parameters = new JSONObject();
                                parameters.put("payeeVpa", vpa);
                                parameters.put("payeeName", pmiData.getMerchantName());
                                // The reference always carries the TPS prefix here, while
                                // transactionId holds txnID as it stands.
                                parameters.put("transactionReferenceId", "TPS" + txnID);
                                parameters.put("mcc", pmiData.getMerchantCategoryCode());
                                parameters.put("transactionId", txnID);

                                paymentMethodObject.put("parameters", parameters);

                                JSONObject tokenizationSpecification = new JSONObject();
                                tokenizationSpecification.put("type", "DIRECT");
                                paymentMethodObject.put("tokenizationSpecification", tokenizationSpecification);

                                JSONArray allowedPayments = new JSONArray();
                                allowedPayments.put(paymentMethodObject);
                                paymentDataRequest.put("allowedPaymentMethods", allowedPayments);


                                isReadyToPayRequest.put("apiVersion", 2);
                                isReadyToPayRequest.put("apiVersionMinor", 0);

                                JSONObject allowedPaymentMethods = new JSONObject();
                                allowedPaymentMethods.put("type", "UPI");

                                JSONArray allowedPaymentMethodsArray = new JSONArray();
                                allowedPaymentMethodsArray.put(allowedPaymentMethods);

                                isReadyToPayRequest.put("allowedPaymentMethods", allowedPaymentMethodsArray);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Readiness is checked first, and the payment sheet opens only if the
                            // check returns true.
                            final PaymentsClient paymentsClient = Wallet.getPaymentsClient();

                            try {
                                Task<Boolean> isReadyToPayTask = paymentsClient.isReadyToPay(getActivity(), isReadyToPayRequest.toString());
                                isReadyToPayTask.addOnCompleteListener(new OnCompleteListener<Boolean>() {
                                    @Override
                                    public void onComplete(Task<Boolean> task) {
                                        try {
                                            // getResult rethrows a failed task as
                                            // RuntimeException. A false or failed readiness check
                                            // opens nothing, and the loader stays as it is.
                                            boolean result =
                                                    task.getResult(RuntimeException.class);
                                            if (result) {
                                                // Show Google as payment option.
                                                hideProgressBar();

                                                // Starts the payment sheet from this fragment, so
                                                // its result reaches onActivityResult with
                                                // GOOGLE_PAY_REQUEST_CODE.
                                                paymentsClient.loadPaymentData(UPIFragment.this, paymentDataRequest.toString(), GOOGLE_PAY_REQUEST_CODE);
                                            }
                                        } catch (RuntimeException exception) {
                                            // readiness check failed; nothing is shown
                                        } catch (NoSuchAlgorithmException exception) {
                                            exception.printStackTrace();
                                        }
                                    }
                                });
                            }catch (Exception e){
                                // Google Pay not available; the request is dropped silently
                            }



                        }
                    }else if(selectedMode==MODE_VPA) {
                        // The collect path keeps the transaction id for polling and waits
                        // millisInFuture, 30000 ms on the first wait, before the first SV poll.
                        if (event.getResponse().getPaymentMethod().getPaymentTransaction() != null && event.getResponse().getPaymentMethod().getPaymentTransaction().getIdentifier() != null && !event.getResponse().getPaymentMethod().getPaymentTransaction().getIdentifier().isEmpty()) {
                            txnID = event.getResponse().getPaymentMethod().getPaymentTransaction().getIdentifier();
                        }

                        // Worked through: the first wait is 30 s. onFinish then drops the delay to
                        // 10 s, and each 0396 reply re-polls until omvCallCount passes 27, so the
                        // collect waits about 30 + 27 × 10 = 300 s before aborting.
                        timer = new CountDownTimer(millisInFuture, countDownInterval) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                            }

                            @Override
                            public void onFinish() {
                                millisInFuture = 10000;
                                // Skips the poll when cancelTransaction has already raised the
                                // counter above the limit.
                                if (omvCallCount <= ENTER_VPA_COUNT_VALUE) {
                                    makeSVCall();
                                }
                            }
                        }.start();
                    }

                } else {

                    // For statuses other than 0398, a non-merchant checkout returns the reply to
                    // the caller as RESULT_OK inside checkoutData. A merchant-initiated checkout
                    // ends through transactionError with the server's status code and message.
                    hideProgressBar();
                    if(checkoutData.getMerchantRequestPayload().getTransaction().getMerchantInitiated().equalsIgnoreCase("Y") != true) {

                        Intent returnIntent = new Intent();

                        Checkout checkoutDataUPI = new Checkout();
                        checkoutDataUPI.setMerchantResponsePayload(event.getResponse());

                        returnIntent.putExtra("checkoutData", checkoutDataUPI);

                        getActivity().setResult(Activity.RESULT_OK, returnIntent);
                        // Dismisses the onCreateView loader if showing before finishing, so the
                        // dialog does not outlive the activity.
                        if (alertDialog.isShowing()) {
                            try {
                                alertDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        getActivity().finish();
                    }else {
                        ((PaymentActivity) getActivity()).transactionError(event.getResponse().getPaymentMethod().getPaymentTransaction().getStatusCode(), event.getResponse().getPaymentMethod().getPaymentTransaction().getStatusMessage());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                ((PaymentActivity) getActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_003", "DEFAULT ERROR");
            }

        } else {
            hideProgressBar();
            long TWMillis = (new Date().getTime() - startTime.getTime());
            EventLogger.callEventLogging(rememberVault ? "TWUR" : "TWU", "click", "button:UPISubmit", TWMillis, "FAIL", checkoutData, "UPI", bankName, "", "", mServiceManager, getActivity());
            Constant.showOutputLog(FRAGMENT_TAG, "Null TWD response");
        }
    }

    /**
     * Handles each SV poll reply: 0396 reschedules or ends by mode, 0300 returns the reply as
     * RESULT_OK, and any other status ends the checkout with its code and message. Only MODE_APPS
     * and MODE_VPA reschedule.
     */
    @Subscribe
    public void onEvent(SessionResponseEvent event) {
        Constant.showOutputLog(FRAGMENT_TAG, "got SV response");
        if (event.getResponse() != null) {
            EventLogger.callEventLogging("SV", "svResponse", "UPI:SV", (new Date().getTime() - startTime.getTime()), "PASS", checkoutData, "UPI", bankName, "", "", mServiceManager, getActivity());
            Constant.showOutputLog(FRAGMENT_TAG, event.getResponse().toString());
            try {
                // 0396 means keep polling. Each mode has its own limit and its own ending: the app
                // path returns RESULT_PENDING to the caller, and the collect path sends the SV abort.
                if (event.getResponse().getPaymentMethod().getPaymentTransaction().getStatusCode().equalsIgnoreCase("0396")) {
                    if(selectedMode == MODE_APPS) {
                        // App-path limit UPI_INTENT_COUNT_VALUE, 30 by default. Counting from 1,
                        // thirty 0396 replies are rescheduled, and the thirty-first reply ends
                        // with RESULT_PENDING.
                        if (omvCallCount <= UPI_INTENT_COUNT_VALUE) {
                            omvCallCount++;
                            timer = new CountDownTimer(millisInFuture, countDownInterval) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                }

                                @Override
                                public void onFinish() {
                                    makeSVCall();
                                }
                            }.start();
                        } else {
                            hideProgressBar();
                            if (alertDialog != null && alertDialog.isShowing()) {
                                try {
                                    alertDialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            //show error
                            Intent returnIntent = new Intent();
                            // RESULT_PENDING is the same result the leave-payment confirmation sets.
                            getActivity().setResult(PaymentActivity.RESULT_PENDING, returnIntent);
                            getActivity().finish();
                        }
                    }else if(selectedMode == MODE_VPA){
                        // Collect-path limit of 27. Past it, the loaders are closed and an SV
                        // abort is sent instead of a pending result.
                        if (omvCallCount <= ENTER_VPA_COUNT_VALUE) {
                            omvCallCount++;
                            timer = new CountDownTimer(millisInFuture, countDownInterval) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                }

                                @Override
                                public void onFinish() {
                                    makeSVCall();
                                }
                            }.start();
                        } else {
                            hideProgressBar();
                            if (alertDialog.isShowing()) {
                                try {
                                    alertDialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            makeSVAbortCall();
                        }
                    }



                } else {
                    hideProgressBar();
                    // 0300 finishes with the full response payload. Every other final status
                    // reaches the host through transactionError.
                    if(event.getResponse().getPaymentMethod().getPaymentTransaction().getStatusCode()!=null && event.getResponse().getPaymentMethod().getPaymentTransaction().getStatusCode().equalsIgnoreCase("0300")){

                        Intent returnIntent = new Intent();

                        Checkout checkoutDataUPI = new Checkout();
                        checkoutDataUPI.setMerchantResponsePayload(event.getResponse());

                        returnIntent.putExtra("checkoutData", checkoutDataUPI);

                        getActivity().setResult(Activity.RESULT_OK, returnIntent);

                        getActivity().finish();
                    }else {
                        ((PaymentActivity) getActivity()).transactionError(event.getResponse().getPaymentMethod().getPaymentTransaction().getStatusCode(), event.getResponse().getPaymentMethod().getPaymentTransaction().getStatusMessage());
                    }
                }
            } catch (Exception e) {
                // Any failure while reading the reply closes the onCreateView loader before the
                // generic ERROR_BELBEVEL_003 alert.
                if (alertDialog.isShowing()) {
                    try {
                        alertDialog.dismiss();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                ((PaymentActivity) getActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_003", "DEFAULT ERROR");
            }
        } else {
            EventLogger.callEventLogging("SV", "svResponse", "UPI:SV", (new Date().getTime() - startTime.getTime()), "FAIL", checkoutData, "UPI", bankName, "", "", mServiceManager, getActivity());
            Constant.showOutputLog(FRAGMENT_TAG, "Null SV response");
        }
    }

    /**
     * Handles the SV abort reply. An empty error code returns the response payload to the caller
     * as RESULT_OK, and a non-empty code ends through transactionError.
     */
    @Subscribe
    public void onEvent(ReceiptResponseEvent event) {
        Constant.showOutputLog(TAG, "got SVAbort response");
        hideProgressBar();
        if (event.getResponse() != null) {
            EventLogger.callEventLogging("SV_ABORT", "svAbortResponse", "UPI:SVAbort", (new Date().getTime() - startTime.getTime()), "PASS", checkoutData, "UPI", "", "", "", mServiceManager, getActivity());
            Constant.showOutputLog(TAG, event.getResponse().toString());
            try {
                if (event.getResponse().getPaymentMethod().getError().getCode().isEmpty()) {
                    Intent returnIntent = new Intent();
                    Checkout checkoutDataUPI = new Checkout();
                    checkoutDataUPI.setMerchantResponsePayload(event.getResponse());
                    returnIntent.putExtra("checkoutData", checkoutDataUPI);
                    getActivity().setResult(Activity.RESULT_OK, returnIntent);
                    getActivity().finish();
                } else {
                    ((PaymentActivity) getActivity()).transactionError(event.getResponse().getPaymentMethod().getError().getCode(), event.getResponse().getPaymentMethod().getError().getDesc());
                }
            } catch (Exception e) {
                ((PaymentActivity) getActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_003", "DEFAULT ERROR");
            }
        } else {
            EventLogger.callEventLogging("SV", "svAbortResponse", "UPI:SVAbort", (new Date().getTime() - startTime.getTime()), "FAIL", checkoutData, "UPI", "", "", "", mServiceManager, getActivity());
            Constant.showOutputLog(TAG, "Null SVAbort response");
        }
    }

    /**
     * A failed transaction request is logged as T FAIL, and its description is shown under
     * ERROR_BELBEVEL_100.
     */
    @Subscribe
    public void onEvent(TransactionErrorEvent event) {
        EventLogger.callEventLogging("T", "click", "button:UPISubmit", (new Date().getTime() - startTime.getTime()), "FAIL", checkoutData, "UPI", bankName, "", "", mServiceManager, getActivity());
        hideProgressBar();

        ((PaymentActivity) getActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_100", event.getError().getDesc());
    }

    /**
     * A reply that could not be parsed is logged as TWU or TWUR FAIL, following rememberVault, and
     * reported under ERROR_BELBEVEL_100.
     */
    @Subscribe
    public void onEvent(ParseErrorEvent event) {
        long TWMillis = (new Date().getTime() - startTime.getTime());
        EventLogger.callEventLogging(rememberVault ? "TWUR" : "TWU", "click", "button:UPISubmit", TWMillis, "FAIL", checkoutData, "UPI", bankName, "", "", mServiceManager, getActivity());
        hideProgressBar();
        ((PaymentActivity) getActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_100", event.getError().getDesc());
    }

    /**
     * Network failures are logged under the SV_ABORT label whichever request failed, and are
     * reported under ERROR_BELBEVEL_100.
     */
    @Subscribe
    public void onEvent(NetworkErrorEvent event) {
        EventLogger.callEventLogging("SV_ABORT", "svAbortResponse", "UPI:SVAbort", (new Date().getTime() - startTime.getTime()), "FAIL", checkoutData, "UPI", "", "", "", mServiceManager, getActivity());
        hideProgressBar();
        ((PaymentActivity) getActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_100", event.getError().getDesc());
    }

    /**
     * Auth failures are logged as SV FAIL. The onCreateView loader is closed before the
     * ERROR_BELBEVEL_100 alert.
     */
    @Subscribe
    public void onEvent(AuthErrorEvent event) {
        EventLogger.callEventLogging("SV", "svResponse", "UPI:SV", (new Date().getTime() - startTime.getTime()), "FAIL", checkoutData, "UPI", bankName, "", "", mServiceManager, getActivity());
        hideProgressBar();
        if (alertDialog.isShowing()) {
            try {
                alertDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ((PaymentActivity) getActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_100", event.getError().getDesc());
    }

    /**
     * Passes the saved VPA's card id to the host as a consumer instrument token with vaulting N.
     * It then sends a TWVU request with the current bank code.
     */
    private void startVaultedVPANetworkTask(String vpa, String cardID, boolean isCVVRequired) {

        data = new CardData();
        data.setConsumerInstrumentToken(cardID);
        data.setVaultConsumerInstrument("N");
        dataPasser.cardDataFromFragment(data);
        callVPAFromUser(selected_bank_code, true);

    }

    /**
     * Opens the pay dialog for the tapped saved VPA unless one is already open.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (isDialogShown == false) {
            openVaultDialog(view, position);
        }
    }

    /**
     * Shows a dialog for one saved VPA. Pay sends a TWVU request with the saved card id as the
     * instrument token and the first UPI handler's bank code as the method token; close only
     * dismisses. isDialogShown is cleared on every exit, so the next row tap can open a dialog.
     */
    private void openVaultDialog(final View view, int position) {

        final VaultedVpaData vpaData = vaultedVPAsData.get(position);
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(getResources().getIdentifier("belbevel_dialog_vault_vpa", "layout", getActivity().getPackageName()));
        dialog.setCanceledOnTouchOutside(true);



        final TextView txtVaultVPANumber = dialog.findViewById(getResources().getIdentifier("belbevel_list_card_bankname_label", "id", getActivity().getPackageName()));
        final ImageView txtVaultVPABankLogo = dialog.findViewById(getResources().getIdentifier("belbevel_list_card_icon", "id", getActivity().getPackageName()));
        // The alias and the generic UPI icon are shown only for a non-empty alias.
        if (vpaData != null) {
            String vpaNumber = vpaData.getAliasName();
            if (vpaNumber != null && !vpaNumber.isEmpty()) {
                txtVaultVPANumber.setText(vpaNumber);

                int drawableResourceId = getActivity().getResources().getIdentifier("belbevel_upi_icon", "drawable", getActivity().getPackageName());
                txtVaultVPABankLogo.setImageResource(drawableResourceId);
            }
        }
        ImageView imgCVVCancel = dialog.findViewById(getResources().getIdentifier("belbevel_list_vault_cancel", "id", getActivity().getPackageName()));
        imgCVVCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isDialogShown = false;
                dialog.dismiss();
            }
        });

        Button btnCVVPay = dialog.findViewById(getResources().getIdentifier("belbevel_card_vault_pay_btn", "id", getActivity().getPackageName()));
        btnCVVPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String cardID = vpaData.getCardId();
                String vpaAlias = vpaData.getAliasName();
                vpaData.getAliasName().substring(vpaData.getAliasName().indexOf("@"));

                // The payment token is the first handler's bank code, not selected_bank_code. With
                // no handlers, or an empty code, no request is sent and the dialog just closes.
                String psp = null;
                if (mUpiHandlers != null && mUpiHandlers.size() > 0) {
                    UpiHandler handler = mUpiHandlers.get(0);
                    if (handler != null) {
                        if (handler.getBankCode() != null && !handler.getBankCode().isEmpty()) {
                            psp = handler.getBankCode();
                        }
                    }
                }

                if (psp != null && !psp.isEmpty()) {
                    if (cardID != null && !cardID.isEmpty()) {

                        checkoutData.setPaymentInstrumentToken(cardID);

                        callVPAFromUser(psp, true);
                    }
                }
                isDialogShown = false;
                dialog.dismiss();
                isDialogShown = false;
                dialog.dismiss();
            }
        });

        // Back-press cancels also clear the flag, as the close and pay buttons do.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (isDialogShown)
                    isDialogShown = false;
            }
        });
        isDialogShown = true;
        // Overrides the earlier setting, so taps outside no longer close the dialog; only its
        // buttons or back do.
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();
    }


    /**
     * Asks before leaving a payment in progress. Confirming returns RESULT_PENDING and finishes;
     * declining reopens a cancelable loader, whose cancel shows this dialog again.
     */
    private void showBackPressedDialog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(getResources().getIdentifier("belbevel_dialog_two_button", "layout", getActivity().getPackageName()));
        dialog.setCanceledOnTouchOutside(false);

        TextView text = dialog.findViewById(getResources().getIdentifier("belbevel_custom_dialog_text", "id", getActivity().getPackageName()));
        text.setText(getResources().getString(getResources().getIdentifier("belbevel_upi_back_press_dialog_message", "string", getActivity().getPackageName())));

        Button dialogButtonOK = dialog.findViewById(getResources().getIdentifier("belbevel_custom_dialog_ButtonOK", "id", getActivity().getPackageName()));
        dialogButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                final Intent intent = new Intent();
                // RESULT_PENDING tells the caller the user left the payment; the app path ends with the same
                // code on polling timeout.
                getActivity().setResult(PaymentActivity.RESULT_PENDING, intent);
                getActivity().finish();
            }
        });

        // Staying shows a new cancelable loader in mLoading, so a later cancel leads back here.
        Button dialogButtonCancel = dialog.findViewById(getResources().getIdentifier("belbevel_custom_dialog_ButtonCancel", "id", getActivity().getPackageName()));
        dialogButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showProgressBar(true);
            }
        });
        dialog.show();
    }

}
