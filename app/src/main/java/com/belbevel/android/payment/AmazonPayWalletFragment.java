package com.belbevel.android.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.amazon.pwain.sdk.PWAINCallback;
import com.amazon.pwain.sdk.PWAINException;
import com.amazon.pwain.sdk.PWAINProcessPaymentRequest;
import com.amazon.pwain.sdk.PWAINProcessPaymentResponse;
import com.amazon.pwain.sdk.PayWithAmazon;
import com.belbevel.android.payment.adapter.BankListAdapter;
import com.belbevel.android.payment.service.PaymentService;
import com.belbevel.android.payment.service.ServiceManager;
import com.belbevel.android.payment.event.AuthErrorEvent;
import com.belbevel.android.payment.event.CancelErrorEvent;
import com.belbevel.android.payment.event.CardResponseEvent;
import com.belbevel.android.payment.event.ErrorEvent;
import com.belbevel.android.payment.event.InternetStatusEvent;
import com.belbevel.android.payment.event.ParseErrorEvent;
import com.belbevel.android.payment.event.PayResponseEvent;
import com.belbevel.android.payment.event.PaymentStatusResponseEvent;
import com.belbevel.android.payment.event.SessionResponseEvent;
import com.belbevel.android.payment.event.TransactionErrorEvent;
import com.belbevel.android.payment.event.TransactionResponseEvent;
import com.belbevel.android.payment.model.Checkout;
import com.belbevel.android.payment.model.CardData;
import com.belbevel.android.payment.model.request.RequestPayload;
import com.belbevel.android.payment.model.request.SellerDetails;
import com.belbevel.android.payment.model.request.TransactionResponse;
import com.belbevel.android.payment.model.response.PaymentMethodResponse;
import com.belbevel.android.payment.model.response.pmi.BankEntry;
import com.belbevel.android.payment.model.response.pmi.PmiResponse;
import com.belbevel.android.payment.model.response.pmi.WalletBanks;
import com.belbevel.android.payment.network.NetworkStateReceiver;
import com.belbevel.android.payment.util.Constant;
import com.belbevel.android.payment.util.EventLogger;
import com.belbevel.android.payment.util.ResponseProcessor;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Hosts the wallet list and the request chain. Every handler casts the host to PaymentActivity,
 * and onAttach requires the host to implement IntfOnFragmentDataPass.
 */
public class AmazonPayWalletFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Shows the adapter's section headers and wallet rows; its item clicks come to onItemClick.
     */
    private ListView list;

    /**
     * Current filter text. It starts empty in onCreateView so the first build shows every wallet,
     * then follows the search box after each edit.
     */
    private String searchText;
    private EditText edtSearch;
    /**
     * Empty CardData handed to the host on each wallet click; no field of it is set here.
     */
    private CardData data;
    /**
     * Set at the start of every outgoing request and subtracted from the current time in each
     * event handler, giving the elapsed milliseconds passed to EventLogger.
     */
    private Date startTime;

    /**
     * Payment-method data from the arguments; supplies the wallet lists and the merchant name used
     * for the seller fields.
     */
    private PmiResponse pmiData;

    /**
     * Label of the last tapped wallet, passed to every EventLogger call; it stays null when the
     * wallet came from a merchant-initiated payload.
     */
    private String bankName;
    /**
     * Replaced by a new instance on every search edit, because prepareListData only appends
     * headers and rows.
     */
    private BankListAdapter adapter;

    /**
     * Checkout from the arguments. networkCallWithBankCode and callCreateTxn write the request
     * type and token into it before taking its request payload, so later reads see those values.
     */
    private Checkout checkoutData;

    /**
     * Host activity seen through IntfOnFragmentDataPass, set in onAttach.
     */
    private IntfOnFragmentDataPass dataPasser;
    /**
     * Payload most recently sent through mServiceManager.
     */
    private RequestPayload request_payload;
    private PaymentService mService;
    /**
     * Created in each onCreateView around a fresh PaymentService; used for every outgoing request
     * and passed to every EventLogger call.
     */
    private ServiceManager mServiceManager;

    /**
     * Maps each wallet's display name to its code for onItemClick. It is filled on every list
     * build with all wallets, whether or not they match the search; a repeated name keeps the code
     * of the last entry put.
     */
    private HashMap<String, String> walletsData = new HashMap<String, String>();

    /**
     * Code of the wallet being paid with; callAmazonPayRequest and callAmazonPayVerify read it
     * again later as the bank code.
     */
    private String selected_wallet_code = "";

    /**
     * Identifier taken from a payment status reply with code 0398. It stays null until then, and
     * makeSVCall sends it as the transaction token only when it is set.
     */
    private String txnID = null;

    /**
     * Log tag for this fragment.
     */
    public static final String FRAGMENT_TAG = "Wallets";
    /**
     * Wallet code that routes a choice to callCreateTxn instead of networkCallWithBankCode.
     */
    public static final String AMAZON_PAY_WALLET_CODE = "11980";


    /**
     * Stores both objects as serializable arguments rather than fields, so onCreateView reads them
     * back, including after the system recreates the fragment.
     */
    public static AmazonPayWalletFragment instance(Checkout checkoutData, PmiResponse pmiData) {
        AmazonPayWalletFragment fragment = new AmazonPayWalletFragment();
        Bundle args = new Bundle();
        args.putSerializable("checkoutData", checkoutData);
        args.putSerializable("pmiResponseData", pmiData);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Arguments must have been set through instance; otherwise getArguments returns null and
        // this line throws.
        checkoutData = (Checkout) getArguments().getSerializable("checkoutData");
        pmiData = (PmiResponse) getArguments().getSerializable("pmiResponseData");
        // Layout and view ids are resolved by name at runtime with getIdentifier, so the resources
        // must exist under these exact names in the app package.
        View view = inflater.inflate(
                getResources().getIdentifier("belbevel_fragment_netbanking", "layout", getActivity().getPackageName()), container, false);
        searchText = "";

        edtSearch = view.findViewById(getResources().getIdentifier("belbevel_et_search_bank", "id", getActivity().getPackageName()));

        // Rebuilds the list after every edit of the search box.
        edtSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // A new adapter is needed because prepareListData appends to the current one;
                // reusing it would repeat every header and row after each keystroke.
                adapter = new BankListAdapter(getActivity(), "Wallet");
                searchText = s.toString();
                prepareListData(searchText);
                setListData();
            }
        });

        list = view.findViewById(getResources().getIdentifier("belbevel_list", "id", getActivity().getPackageName()));

        adapter = new BankListAdapter(getActivity(), "Wallet");

        // Each call of onCreateView creates a new service and manager for this view.
        mService = new PaymentService();
        mServiceManager = new ServiceManager(mService);

        list.setOnItemClickListener(this);

        // When either argument is missing, nothing is shown and nothing is sent.
        if (checkoutData != null && pmiData != null) {

            // A merchant-initiated transaction skips the list. The wallet code is the payment
            // method token in the merchant payload, and the request goes out at once.
            if (checkoutData.getMerchantRequestPayload().getTransaction().getMerchantInitiated().equalsIgnoreCase("Y")) {
                selected_wallet_code = checkoutData.getMerchantRequestPayload().getPayment().getMethod().getToken();

                // Same routing as onItemClick: the AMAZON_PAY_WALLET_CODE value starts the TUI
                // request, and any other code starts the T request.
                if (selected_wallet_code.equalsIgnoreCase(AMAZON_PAY_WALLET_CODE)) {
                    callCreateTxn(selected_wallet_code);
                } else {
                    networkCallWithBankCode(selected_wallet_code);
                }
            } else {
                // User-driven flow: build the full list with the empty filter and show it.
                prepareListData(searchText);
                setListData();
            }
        }

        return view;
    }

    /**
     * Builds a separate Checkout and sends it, leaving the shared checkoutData unchanged. It
     * copies only the merchant, device, amount, currency, date-time and consumer values of the
     * current payload, sets type SV and, when txnID is set, adds it as the token. Called from the
     * CardResponseEvent handler.
     */
    private void makeSVCall() {
        try {
            // Offline, nothing is sent; an InternetStatusEvent(false) is posted on the bus
            // instead.
            if (NetworkStateReceiver.isOnline(getActivity())) {
                try {
                    if (checkoutData != null) {
                        startTime = new Date();
                        Checkout temp = new Checkout();
                        temp.setMerchantIdentifier(checkoutData.getMerchantRequestPayload().getMerchant().getIdentifier());
                        temp.setTransactionDeviceIdentifier(checkoutData.getMerchantRequestPayload().getTransaction().getDeviceIdentifier());
                        temp.setTransactionAmount(checkoutData.getMerchantRequestPayload().getTransaction().getAmount());
                        temp.setTransactionCurrency(checkoutData.getMerchantRequestPayload().getTransaction().getCurrency());

                        if (txnID != null) {
                            // Removes TPS for the token, e.g. TPS12345 becomes 12345.
                            // String.replace removes every TPS in the string, not just the leading
                            // one.
                            temp.setTransactionToken(txnID.startsWith("TPS") ? txnID.replace("TPS", "") : txnID);
                        }

                        temp.setTransactionDateTime(checkoutData.getMerchantRequestPayload().getTransaction().getDateTime());
                        temp.setTransactionRequestType("SV");
                        temp.setConsumerIdentifier(checkoutData.getMerchantRequestPayload().getConsumer().getIdentifier());
                        request_payload = temp.getMerchantRequestPayload();
                        ((PaymentActivity) getActivity()).showProgressLoader();
                        // The loader shown just before is hidden by the event handler that
                        // receives the reply.
                        mServiceManager.callSVRequest(request_payload, getActivity());
                    }
                } catch (Exception e) {
                    ((PaymentActivity) getActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_003", "DEFAULT ERROR");
                }
            } else {
                EventBus.getDefault().post(new InternetStatusEvent(false));
            }
        } catch (Exception ex) {
            ((PaymentActivity) getActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_003", "DEFAULT ERROR");
        }
    }

    /**
     * Sends a T request for the given wallet code by writing request type T, method type W and the
     * code as token into the shared checkoutData, then taking its payload. A null or empty code
     * only logs and sends nothing.
     */
    private void networkCallWithBankCode(String bankCode) {
        if (bankCode != null && !bankCode.isEmpty()) {
            // Logs the field selected_wallet_code rather than the parameter; on both calls made
            // here they hold the same value.
            Constant.showOutputLog(FRAGMENT_TAG, " ==>>  BankCode is : " + selected_wallet_code);
            try {
                if (NetworkStateReceiver.isOnline(getActivity())) {
                    try {
                        if (checkoutData != null) {
                            startTime = new Date();
                            checkoutData.setTransactionRequestType("T");
                            checkoutData.setPaymentMethodType("W");
                            checkoutData.setPaymentMethodToken(bankCode); // token - BankCode
                            request_payload = checkoutData.getMerchantRequestPayload();
                            ((PaymentActivity) getActivity()).showProgressLoader();
                            mServiceManager.callTRequest(request_payload, getActivity());
                        }
                    } catch (Exception e) {
                        ((PaymentActivity) getActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_003", "DEFAULT ERROR");
                    }
                } else {
                    // Offline, the request is not sent and only the status event is posted.
                    EventBus.getDefault().post(new InternetStatusEvent(false));
                }
            } catch (Exception ex) {
                ((PaymentActivity) getActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_003", "DEFAULT ERROR");
            }
        } else {
            Constant.showOutputLog(FRAGMENT_TAG, " BankCode is EMPTY or NULL");
        }
    }

    /**
     * Appends a header and rows for the top wallets, then for the other wallets, each section only
     * when its count is above zero. With both counts above zero the headers read Popular Wallets
     * and Other Wallets; with only one, that section's header reads Wallets. Rows are kept by a
     * case-insensitive substring match on the name, e.g. the search pay keeps Amazon Pay. Headers
     * are added even when no row in the section matches.
     */
    private void prepareListData(String searchText) {
        // pmiData and its banks object must be non-null here; only the wallets object is checked.
        WalletBanks walletBanks = pmiData.getBanks().getWallets();

        if (walletBanks != null) {

            // The counts alone decide which headers appear. The lists are read separately, and a
            // null list leaves only the header in its section.
            int topBanksCount = walletBanks.getTopBanksCount();
            int otherBanksCount = walletBanks.getOtherBanksCount();

            if (topBanksCount > 0) {
                // Headers get an empty bank code and go in through addSectionHeaderItem rather
                // than addItem.
                BankEntry header = new BankEntry();
                if (otherBanksCount > 0) {
                    header.setBankName("Popular Wallets");
                    header.setBankCode("");
                } else {
                    header.setBankName("Wallets");
                    header.setBankCode("");
                }

                adapter.addSectionHeaderItem(header);

                List<BankEntry> topBanks = walletBanks.getTopBanks();

                if (topBanks != null) {
                    for (BankEntry item : topBanks) {

                        // Both sides are upper-cased with the default locale, so the match ignores
                        // case; an empty search adds every row.
                        if (searchText != null && searchText.length() > 0) {
                            if (item.getBankName()
                                    .toUpperCase(Locale.getDefault())
                                    .contains(searchText.toUpperCase(Locale.getDefault())))
                                adapter.addItem(item);
                        } else {
                            adapter.addItem(item);
                        }

                        // Recorded even for rows hidden by the search, so the name-to-code map
                        // covers every wallet listed.
                        walletsData.put(item.getBankName(), item.getBankCode());
                    }
                }
            }

            if (otherBanksCount > 0) {
                BankEntry header = new BankEntry();
                if (topBanksCount > 0) {
                    header.setBankName("Other Wallets");
                    header.setBankCode("");
                } else {
                    header.setBankName("Wallets");
                    header.setBankCode("");
                }

                adapter.addSectionHeaderItem(header);

                List<BankEntry> otherBanks = walletBanks.getOtherBanks();

                if (otherBanks != null) {
                    for (BankEntry item : otherBanks) {

                        if (searchText != null && searchText.length() > 0) {
                            if (item.getBankName().toUpperCase(Locale.getDefault())
                                    .contains(searchText.toUpperCase(Locale.getDefault())))
                                adapter.addItem(item);
                        } else {
                            adapter.addItem(item);
                        }

                        walletsData.put(item.getBankName(), item.getBankCode());

                    }
                }
            }
        }
    }

    /**
     * Opens WebViewActivity on the bank ACS URL from a T reply, with the ACS parameters as a
     * form-encoded post body. Only authentication subtype NET is handled; any other subtype is
     * only logged, and an empty URL shows an INVALID URL alert. Any exception shows the default
     * error dialog, including a null part of the response or an encoding failure.
     */
    private void prepareWebviewData(PaymentMethodResponse paymentMethodResponse) {

        try {
            Map<String, String> outputMap = new HashMap<String, String>();

            StringBuilder postData = new StringBuilder();
            List<Map<String, String>> acsParamMapList = new ArrayList<Map<String, String>>();


            String authenticationType = paymentMethodResponse.getAuthentication().getSubType();

            if (authenticationType != null && authenticationType.equalsIgnoreCase("NET")) {
                String web_url = paymentMethodResponse.getACS().getBankAcsUrl();

                if (web_url != null && !web_url.equalsIgnoreCase("")) {
                    acsParamMapList = paymentMethodResponse.getACS().getBankAcsParams();

                    Intent intent = new Intent(getActivity(), WebViewActivity.class);
                    intent.putExtra("web_url", web_url);

                    if (acsParamMapList.size() > 0) {
                        // All parameter maps are merged into one, and a key repeated across maps
                        // keeps the value from the last map.
                        for (Map<String, String> outerMap : acsParamMapList) {
                            for (Map.Entry<String, String> entry : outerMap.entrySet()) {
                                outputMap.put(entry.getKey().toString(), entry.getValue().toString());
                            }
                        }

                        // Builds key=value& pairs with only the value URL-encoded, in HashMap
                        // iteration order. For example, the maps {a=1} and {b=x y} give a=1&b=x+y&
                        // before the trim.
                        for (Object key : outputMap.keySet()) {
                            postData.append(key.toString() + "=" + URLEncoder.encode(outputMap.get(key.toString()), "UTF-8") + "&");
                        }

                        intent.putExtra("req_load_type", "posturl");
                        // Drops the final ampersand. When every map is empty, postData stays
                        // empty, substring(0, -1) throws, and the catch shows the default error.
                        intent.putExtra("req_load_type_param", postData.toString().substring(0, postData.length() - 1));

                    } else {
                        intent.putExtra("req_load_type", "posturl");
                        // With no parameters the web view still loads by post, with an empty body.
                        intent.putExtra("req_load_type_param", "");
                    }

                    intent.putExtra("checkoutData", checkoutData);
                    // Started from the activity with request code 2, so the result goes to the
                    // activity's onActivityResult, not to this fragment's.
                    getActivity().startActivityForResult(intent, 2);

                } else {
                    ((PaymentActivity) getActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_004", "INVALID URL");
                }

            } else {
                Constant.showOutputLog(FRAGMENT_TAG, "subtype is not NET type=================>>>");
            }

        } catch (Exception ex) {
            ((PaymentActivity) getActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_003", "DEFAULT ERROR");
        }
    }

    /**
     * Shows the activity's imageView1 and the search box, then attaches the adapter. It is called
     * after each list build, so the newly built adapter replaces the previous one.
     */
    private void setListData() {

        getActivity().findViewById(getResources().getIdentifier("imageView1", "id", getActivity().getPackageName())).setVisibility(View.VISIBLE);
        edtSearch.setVisibility(View.VISIBLE);

        list.setAdapter(adapter);
    }

    /**
     * Registers on the bus here and unregisters in onDetach, so the onEvent handlers receive
     * events only while the fragment is attached. A host that does not implement
     * IntfOnFragmentDataPass makes attaching fail with a ClassCastException that names the
     * activity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registers this fragment to receive events
        EventBus.getDefault().register(this);
        Constant.showOutputLog("==>>" + FRAGMENT_TAG, "onAttach");

        Activity activity = getActivity();
        // The context becomes the host when it is an Activity; otherwise the value from
        // getActivity is kept.
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
        try {
            dataPasser = (IntfOnFragmentDataPass) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement IntfOnFragmentDataPass Interface");
        }
    }

    /**
     * Only logs; pausing does not unregister from the bus.
     */
    @Override
    public void onPause() {
        super.onPause();
        Constant.showOutputLog("==>>" + FRAGMENT_TAG, "onPause");
    }

    /**
     * Must stay paired with the registration in onAttach; EventBus keeps delivering to a
     * registered subscriber, so skipping this would keep events flowing after detach.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // Unregisters this fragment from receiving events
        EventBus.getDefault().unregister(this);
        Constant.showOutputLog("==>>" + FRAGMENT_TAG, "onDetach");
    }

    /**
     * Only logs the lifecycle step.
     */
    @Override
    public void onResume() {
        super.onResume();
        Constant.showOutputLog("==>>" + FRAGMENT_TAG, "onResume");
    }


    /**
     * Resolves the tapped row to a wallet code through its visible label text and walletsData,
     * then starts the request for that code. A label with no entry in the map only logs; headers
     * themselves are never put in the map.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {

        // Passes an empty CardData to the host before anything else, on every click, including
        // clicks on unmatched labels.
        data = new CardData();
        dataPasser.cardDataFromFragment(data);
        // Hides the keyboard opened by the search box.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);

        TextView textLabel = view.findViewById(getResources().getIdentifier("belbevel_list_pm_text_label", "id", getActivity().getPackageName()));
        String walletName = textLabel.getText().toString();


        // Kept for the EventLogger calls in the handlers.
        bankName = walletName;

        if (walletsData.containsKey(walletName)) {


            selected_wallet_code = walletsData.get(bankName);


            // Same routing as the merchant-initiated path in onCreateView.
            if(selected_wallet_code.equalsIgnoreCase(AMAZON_PAY_WALLET_CODE)){
                callCreateTxn(selected_wallet_code);
            }else{
                networkCallWithBankCode(selected_wallet_code);
            }

        } else {
            Constant.showOutputLog(FRAGMENT_TAG, " HashMap does not contain the BANK NAME");
        }
    }

    /**
     * Handles what the log calls the T response. An empty error code in the payment method sends
     * the response to prepareWebviewData; a non-empty code goes to the host's transactionError
     * with its description. A null response only logs a FAIL step.
     */
    @Subscribe
    public void onEvent(TransactionResponseEvent event) {

        Constant.showOutputLog(FRAGMENT_TAG, "got T response");
        ((PaymentActivity) getActivity()).hideProgressLoader();
        if (event.getResponse() != null) {

            // The elapsed time is now minus startTime, which was set when the request went out.
            EventLogger.callEventLogging("T", "click", "button:WalletsSubmit",
                    new Date().getTime() - startTime.getTime(), "PASS", checkoutData, "Wallet", bankName, "", "", mServiceManager, getActivity());

            Constant.showOutputLog(FRAGMENT_TAG, event.getResponse().toString());

            try {

                // A null payment method or error object throws here and reaches the catch, which
                // shows the default error.
                if (event.getResponse().getPaymentMethod().getError().getCode().isEmpty()) {
                    PaymentMethodResponse paymentMethodResponse = event.getResponse().getPaymentMethod();
                    if (paymentMethodResponse != null) {
                        prepareWebviewData(paymentMethodResponse);
                    } else {
                        Constant.showOutputLog(FRAGMENT_TAG, "got NULL PaymentMethod value in T response");
                    }
                } else {
                    ((PaymentActivity) getActivity()).transactionError(
                            event.getResponse().getPaymentMethod().getError().getCode(),
                            event.getResponse().getPaymentMethod().getError().getDesc());
                }
            } catch (Exception ex) {
                ((PaymentActivity) getActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_003", "DEFAULT ERROR");
            }
        } else {
            EventLogger.callEventLogging("T", "click", "button:WalletsSubmit",
                    new Date().getTime() - startTime.getTime(), "FAIL", checkoutData, "Wallet", bankName, "", "", mServiceManager, getActivity());

            Constant.showOutputLog(FRAGMENT_TAG, "Null T response");
        }

    }

    /**
     * Hides the loader, logs a failed T step, and shows the error description under code
     * ERROR_BELBEVEL_100.
     */
    @Subscribe
    public void onEvent(TransactionErrorEvent event) {
        ((PaymentActivity) getActivity()).hideProgressLoader();
        EventLogger.callEventLogging("T", "click", "button:WalletsSubmit",
                new Date().getTime() - startTime.getTime(), "FAIL", checkoutData, "Wallet", bankName, "", "", mServiceManager, getActivity());
        ((PaymentActivity) getActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_100", event.getError().getDesc());
    }

    /**
     * Status code 0398 with a non-empty transaction identifier stores it in txnID and starts
     * callAmazonPayRequest; 0398 without an identifier does nothing further. Any other code ends
     * the flow. Merchant-initiated transactions report the payment method error through
     * transactionError. Others put the full response into a new Checkout, return it with RESULT_OK
     * and finish the activity.
     */
    @Subscribe
    public void onEvent(PaymentStatusResponseEvent event) {

        Constant.showOutputLog(FRAGMENT_TAG, "got TWU response");
        ((PaymentActivity) getActivity()).hideProgressLoader();
        if (event.getResponse() != null) {

            EventLogger.callEventLogging("TWU", "click", "button:WalletsSubmit",
                    new Date().getTime() - startTime.getTime(), "PASS", checkoutData, "Wallet", bankName, "", "", mServiceManager, getActivity());

            Constant.showOutputLog(FRAGMENT_TAG, event.getResponse().toString());

            try {

                // A null payment transaction also falls to the else branch.
                if (event.getResponse().getPaymentMethod().getPaymentTransaction() != null && event.getResponse().getPaymentMethod().getPaymentTransaction().getStatusCode()
                        .equalsIgnoreCase("0398")) {

                    if (event.getResponse().getPaymentMethod().getPaymentTransaction() != null &&
                            event.getResponse().getPaymentMethod().getPaymentTransaction().getIdentifier() != null
                            && !event.getResponse().getPaymentMethod().getPaymentTransaction().getIdentifier().isEmpty()) {

                        txnID = event.getResponse().getPaymentMethod().getPaymentTransaction().getIdentifier();
                        callAmazonPayRequest(txnID);
                    }

                } else {
                    if (checkoutData.getMerchantRequestPayload().getTransaction().getMerchantInitiated().equalsIgnoreCase("Y")) {

                        ((PaymentActivity) getActivity()).transactionError(
                                event.getResponse().getPaymentMethod().getError().getCode(),
                                event.getResponse().getPaymentMethod().getError().getDesc());
                    } else {
                        // Under the key checkoutData, the caller receives a Checkout whose
                        // merchant response payload is this reply.
                        Intent dataIntent = new Intent();
                        Checkout checkout = new Checkout();
                        checkout.setMerchantResponsePayload(event.getResponse());
                        dataIntent.putExtra("checkoutData", checkout); // here we are passing response back to merchant

                        getActivity().setResult(Activity.RESULT_OK, dataIntent);
                        ((PaymentActivity) getActivity()).hideProgressLoader();
                        getActivity().finish();
                    }
                }
            } catch (Exception ex) {
                ((PaymentActivity) getActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_003", "DEFAULT ERROR");
            }
        } else {
            EventLogger.callEventLogging("TWU", "click", "button:WalletsSubmit",
                    new Date().getTime() - startTime.getTime(), "FAIL", checkoutData, "Wallet", bankName, "", "", mServiceManager, getActivity());

            Constant.showOutputLog(FRAGMENT_TAG, "Null TWD response");
        }

    }

    /**
     * Logs a failed TWU step, hides the loader and shows the error description under
     * ERROR_BELBEVEL_100.
     */
    @Subscribe
    public void onEvent(ParseErrorEvent event) {
        EventLogger.callEventLogging("TWU", "click", "button:WalletsSubmit",
                new Date().getTime() - startTime.getTime(), "FAIL", checkoutData, "Wallet", bankName, "", "", mServiceManager, getActivity());
        ((PaymentActivity) getActivity()).hideProgressLoader();
        ((PaymentActivity) getActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_100", event.getError().getDesc());
    }


    /**
     * Status 0300 with a non-empty URL treats that URL as the encrypted, signed payload.
     * ResponseProcessor turns it into a PWAINProcessPaymentRequest, which goes with pwainCallback
     * and the activity's intent to PayWithAmazon.processPayment. A null request from the processor
     * stops without a message. Any other status goes to transactionError with the status and
     * reason, whether or not the transaction is merchant initiated.
     */
    @Subscribe
    public void onEvent(PayResponseEvent event) {

        Constant.showOutputLog(FRAGMENT_TAG, "got TWU response");
        ((PaymentActivity) getActivity()).hideProgressLoader();
        if (event.getResponse() != null) {

            EventLogger.callEventLogging("TWU", "click", "button:WalletsSubmit",
                    new Date().getTime() - startTime.getTime(), "PASS", checkoutData, "Wallet", bankName, "", "", mServiceManager, getActivity());

            Constant.showOutputLog(FRAGMENT_TAG, event.getResponse().toString());

            try {

                if (event.getResponse().getStatus().equalsIgnoreCase("0300")) {

                    if (event.getResponse().getURL() != null && !event.getResponse().getURL().isEmpty()) {

                            String encryptedString = event.getResponse().getURL();

                            if (encryptedString != null && !encryptedString.isEmpty()) {
                                String response[] = encryptedString.split("&");

                                if (response != null && response.length > 0) {
                                    //Creating Response Object from encrypted response and signature
                                    ResponseProcessor responseProcessor = new ResponseProcessor();
                                    // The whole URL string, not the split pieces, goes to the
                                    // processor.
                                    PWAINProcessPaymentRequest payRequest = responseProcessor.processSignAndEncryptResponse(encryptedString);

                                    if (payRequest != null) {
                                        //Passing the payment request to PayWithAmazon Plugin
                                        PayWithAmazon.processPayment(payRequest, getActivity(), pwainCallback, getActivity().getIntent());
                                    }
                                }
                            }
                    }

                } else {
                    if (checkoutData.getMerchantRequestPayload().getTransaction().getMerchantInitiated().equalsIgnoreCase("Y")) {

                        ((PaymentActivity) getActivity()).transactionError(
                                event.getResponse().getStatus(),
                                event.getResponse().getReason());
                    } else {
                        ((PaymentActivity) getActivity()).transactionError(
                                event.getResponse().getStatus(),
                                event.getResponse().getReason());
                    }
                }
            } catch (Exception ex) {
                ((PaymentActivity) getActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_003", "DEFAULT ERROR");
            }
        } else {
            EventLogger.callEventLogging("TWU", "click", "button:WalletsSubmit",
                    new Date().getTime() - startTime.getTime(), "FAIL", checkoutData, "Wallet", bankName, "", "", mServiceManager, getActivity());

            Constant.showOutputLog(FRAGMENT_TAG, "Null TWD response");
        }

    }

    /**
     * Unlike the other error handlers, shows the event's own error code in the dialog instead of a
     * fixed one.
     */
    @Subscribe
    public void onEvent(ErrorEvent event) {
        EventLogger.callEventLogging("TWU", "click", "button:WalletsSubmit",
                new Date().getTime() - startTime.getTime(), "FAIL", checkoutData, "Wallet", bankName, "", "", mServiceManager, getActivity());
        ((PaymentActivity) getActivity()).hideProgressLoader();
        ((PaymentActivity) getActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, event.getError().getCode(), event.getError().getDesc());
    }

    /**
     * A non-null reply starts makeSVCall, so the SV request follows. A null reply only logs a
     * failed step.
     */
    @Subscribe
    public void onEvent(CardResponseEvent event) {
        Constant.showOutputLog(FRAGMENT_TAG, "got SV response");
        ((PaymentActivity) getActivity()).hideProgressLoader();
        if (event.getResponse() != null) {

            EventLogger.callEventLogging("TWU", "click", "button:WalletsSubmit",
                    new Date().getTime() - startTime.getTime(), "PASS", checkoutData, "Wallet", bankName, "", "", mServiceManager, getActivity());
            Constant.showOutputLog(FRAGMENT_TAG, event.getResponse().toString());

            try {
                makeSVCall();
            } catch (Exception ex) {
                ((PaymentActivity) getActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_003", "DEFAULT ERROR");
            }
        } else {
            EventLogger.callEventLogging("TWU", "click", "button:WalletsSubmit",
                    new Date().getTime() - startTime.getTime(), "FAIL", checkoutData, "Wallet", bankName, "", "", mServiceManager, getActivity());
            Constant.showOutputLog(FRAGMENT_TAG, "Null SV response");
        }

    }

    /**
     * Sends the error to transactionError rather than to the alert dialog used by the other error
     * handlers.
     */
    @Subscribe
    public void onEvent(CancelErrorEvent event) {

        EventLogger.callEventLogging("TWU", "click", "button:WalletsSubmit",
                new Date().getTime() - startTime.getTime(), "FAIL", checkoutData, "Wallet", bankName, "", "", mServiceManager, getActivity());
        ((PaymentActivity) getActivity()).hideProgressLoader();
        ((PaymentActivity) getActivity()).transactionError(event.getError().getCode(), event.getError().getDesc());
    }

    /**
     * Last step of the SV chain. A non-null response is put into a new Checkout as the merchant
     * response payload, returned with RESULT_OK under the key checkoutData, and the activity
     * finishes. A null response only logs a failed SV step.
     */
    @Subscribe
    public void onEvent(SessionResponseEvent event) {

        Constant.showOutputLog(FRAGMENT_TAG, "got SV response");
        ((PaymentActivity) getActivity()).hideProgressLoader();
        if (event.getResponse() != null) {

            EventLogger.callEventLogging("SV", "svResponse", "WALLET:SV",
                    new Date().getTime() - startTime.getTime(), "PASS", checkoutData, "Wallet", bankName, "", "", mServiceManager, getActivity());
            Constant.showOutputLog(FRAGMENT_TAG, event.getResponse().toString());

            try {
                if (checkoutData.getMerchantRequestPayload().getTransaction().getMerchantInitiated().equalsIgnoreCase("Y")) {
                    Intent dataIntent = new Intent();
                    Checkout checkout = new Checkout();
                    checkout.setMerchantResponsePayload(event.getResponse());
                    dataIntent.putExtra("checkoutData", checkout); // here we are passing response back to merchant
                    getActivity().setResult(Activity.RESULT_OK, dataIntent);
                    getActivity().finish();

                } else {
                    Intent dataIntent = new Intent();
                    Checkout checkout = new Checkout();
                    checkout.setMerchantResponsePayload(event.getResponse());
                    dataIntent.putExtra("checkoutData", checkout); // here we are passing response back to merchant

                    getActivity().setResult(Activity.RESULT_OK, dataIntent);
                    getActivity().finish();
                }
            } catch (Exception ex) {
                ((PaymentActivity) getActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_003", "DEFAULT ERROR");
            }
        } else {
            EventLogger.callEventLogging("SV", "svResponse", "WALLET:SV",
                    new Date().getTime() - startTime.getTime(), "FAIL", checkoutData, "Wallet", bankName, "", "", mServiceManager, getActivity());
            Constant.showOutputLog(FRAGMENT_TAG, "Null SV response");
        }
    }

    /**
     * Logged as a failed SV step; shows the description under ERROR_BELBEVEL_100.
     */
    @Subscribe
    public void onEvent(AuthErrorEvent event) {

        EventLogger.callEventLogging("SV", "svResponse", "WALLET:SV",
                new Date().getTime() - startTime.getTime(), "FAIL", checkoutData, "Wallet", bankName, "", "", mServiceManager, getActivity());
        ((PaymentActivity) getActivity()).hideProgressLoader();
        ((PaymentActivity) getActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_100", event.getError().getDesc());
    }


    /**
     * Builds seller details from the current transaction and sends them. The order id is the given
     * transaction id from the 0398 reply, LID is the merchant identifier, the bank code is the
     * selected wallet, and the total is the transaction amount.
     */
    public void callAmazonPayRequest(String txnID){

        try {
            if (NetworkStateReceiver.isOnline(getActivity())) {
                try {
                    if (checkoutData != null) {
                        startTime = new Date();

                        SellerDetails requestData = new SellerDetails();
                        requestData.setSellerId("");
                        requestData.setSellerOrderId(txnID);
                        requestData.setLID(checkoutData.getMerchantRequestPayload().getMerchant().getIdentifier());
                        requestData.setBankCode(selected_wallet_code);

                        String merchantName = pmiData.getMerchantName();
                        if (merchantName != null && !merchantName.isEmpty()) {

                            // Names longer than 25 characters are cut to their first 25, e.g. a
                            // 30-character name keeps characters 0 to 24; the same value fills
                            // both note and store name.
                            requestData.setSellerNote(merchantName.length() > 25 ? merchantName.substring(0, 25) : merchantName);
                            requestData.setSellerStoreName(merchantName.length() > 25 ? merchantName.substring(0, 25) : merchantName);
                        } else {
                            requestData.setSellerNote("Test AmazonPaySdkApi");
                            requestData.setSellerStoreName("Test AmazonPaySdkApi");
                        }

                        requestData.setOrderTotalAmount(checkoutData.getMerchantRequestPayload().getTransaction().getAmount());

                        ((PaymentActivity) getActivity()).showProgressLoader();
                        mServiceManager.callAmazonPayRequest(requestData, getActivity());
                    }
                } catch (Exception e) {
                    ((PaymentActivity) getActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_003", "DEFAULT ERROR");
                }
            } else {
                EventBus.getDefault().post(new InternetStatusEvent(false));
            }
        } catch (Exception ex) {
            ((PaymentActivity) getActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_003", "DEFAULT ERROR");
        }
    }

    /**
     * Called from pwainCallback on SDK success. It copies amount, signature, order ids,
     * description, reason code, date and status from the SDK response into a verify request, adds
     * the merchant identifier and the selected wallet code, and sends it.
     */
    public void callAmazonPayVerify(PWAINProcessPaymentResponse response){

        try {
            if (NetworkStateReceiver.isOnline(getActivity())) {
                try {
                    if (checkoutData != null) {
                        startTime = new Date();

                        TransactionResponse verifyRequestData = new TransactionResponse();
                        verifyRequestData.setLID(checkoutData.getMerchantRequestPayload().getMerchant().getIdentifier());
                        verifyRequestData.setOrderTotalAmount(response.getAmount());
                        verifyRequestData.setSignature(response.getSignature());
                        verifyRequestData.setAmazonOrderId(response.getAmazonOrderId());
                        verifyRequestData.setDescription(response.getDescription());
                        verifyRequestData.setReasonCode(response.getReasonCode());
                        verifyRequestData.setTransactionDate(response.getTransactionDate());
                        verifyRequestData.setSellerOrderId(response.getSellerOrderId());
                        verifyRequestData.setStatus(response.getStatus());

                        verifyRequestData.setBankCode(selected_wallet_code);

                        ((PaymentActivity) getActivity()).showProgressLoader();
                        mServiceManager.callAmazonPayVerifyRequest(verifyRequestData, getActivity());
                    }
                } catch (Exception e) {
                    ((PaymentActivity) getActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_003", "DEFAULT ERROR");
                }
            } else {
                EventBus.getDefault().post(new InternetStatusEvent(false));
            }
        } catch (Exception ex) {
            ((PaymentActivity) getActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_003", "DEFAULT ERROR");
        }
    }

    /**
     * Sends a TUI request with the given token as the payment method token in the shared
     * checkoutData. Unlike networkCallWithBankCode, it leaves the method type as it was.
     */
    public void callCreateTxn(String token){
        try {
            if (NetworkStateReceiver.isOnline(getActivity())) {
                try {
                    if (checkoutData != null) {
                        startTime = new Date();
                        checkoutData.setTransactionRequestType("TUI");
                        checkoutData.setPaymentMethodToken(token);
                        request_payload = checkoutData.getMerchantRequestPayload();
                        ((PaymentActivity) getActivity()).showProgressLoader();
                        mServiceManager.callTUIRequest(request_payload, getActivity());
                    }
                } catch (Exception e) {
                    ((PaymentActivity) getActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_003", "DEFAULT ERROR");
                }
            } else {
                EventBus.getDefault().post(new InternetStatusEvent(false));
            }
        } catch (Exception ex) {
            ((PaymentActivity) getActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_003", "DEFAULT ERROR");
        }
    }

    /**
     * Receives the outcome of PayWithAmazon.processPayment. Only success continues, to
     * callAmazonPayVerify. Validation failure, payment failure, backend and SDK errors and lost
     * network go to transactionError, and cancel goes to transactionCancelled.
     */
    private PWAINCallback pwainCallback = new PWAINCallback() {
        @Override
        public void onPaymentSuccess(PWAINProcessPaymentResponse response) {
            //Received PayWithAmazon success transaction response. Need to call verify API
            callAmazonPayVerify(response);
        }

        @Override
        public void onPaymentValidationFailure( PWAINProcessPaymentResponse response) {
            ((PaymentActivity) getActivity()).transactionError("", "Payment validation failed");
        }

        @Override
        public void onPaymentFailure(PWAINProcessPaymentResponse response, PWAINException exception) {
            ((PaymentActivity) getActivity()).transactionError(exception.getErrorCode(), exception.getMessage());
        }

        @Override
        public void onMerchantBackendError(String errorDescription) {
            ((PaymentActivity) getActivity()).transactionError("", errorDescription);
        }

        @Override
        public void onNetworkUnavailable() {
            ((PaymentActivity) getActivity()).transactionError("", "Network Unavailable");
        }

        @Override
        public void onMobileSDKError(String errorDescription) {
            ((PaymentActivity) getActivity()).transactionError("", errorDescription);
        }

        @Override
        public void onCancel() {
            ((PaymentActivity) getActivity()).transactionCancelled();
        }
    };
}
