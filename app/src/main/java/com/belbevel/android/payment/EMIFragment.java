/*
 * Lists the EMI banks from the PMI response passed in the arguments, with a search box, and sends
 * a transaction request once a bank is chosen. For merchant-initiated checkouts it sends the
 * request straight away with the checkout's payment token. The request is stamped as type "T" with
 * payment method "E" and sent through ServiceManager. The outcome arrives over EventBus in the
 * onEvent handlers, which either report an error through PaymentActivity or open WebViewActivity
 * at the bank's ACS URL. banksData links the list and the click handler, since a click is resolved
 * by the row's bank name. The host must implement IntfOnFragmentDataPass and be a PaymentActivity,
 * because the code casts to both.
 */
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

import com.belbevel.android.payment.adapter.BankListAdapter;
import com.belbevel.android.payment.service.PaymentService;
import com.belbevel.android.payment.service.ServiceManager;
import com.belbevel.android.payment.event.InternetStatusEvent;
import com.belbevel.android.payment.event.TransactionErrorEvent;
import com.belbevel.android.payment.event.TransactionResponseEvent;
import com.belbevel.android.payment.model.Checkout;
import com.belbevel.android.payment.model.CardData;
import com.belbevel.android.payment.model.request.RequestPayload;
import com.belbevel.android.payment.model.response.PaymentMethodResponse;
import com.belbevel.android.payment.model.response.pmi.BankEntry;
import com.belbevel.android.payment.model.response.pmi.EmiBanks;
import com.belbevel.android.payment.model.response.pmi.PmiResponse;
import com.belbevel.android.payment.network.NetworkStateReceiver;
import com.belbevel.android.payment.util.Constant;
import com.belbevel.android.payment.util.EventLogger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class EMIFragment extends Fragment implements AdapterView.OnItemClickListener {

	/**
	 * Used as the log tag, as the adapter mode passed to BankListAdapter, and as the screen label
	 * in event logging.
	 */
	public static final String FRAGMENT_TAG = "EMI";

    private IntfOnFragmentDataPass dataPasser;
    private CardData data;
    private ListView list;
    private BankListAdapter adapter;
    private EditText edtSearch;
    private String searchText;
    private PaymentService mService;
    private ServiceManager mServiceManager;
    private RequestPayload request_payload;
    private PmiResponse pmiData;
    private Checkout checkoutData;

    /**
     * Maps each bank name to its bank code, filled while the list is built and read in
     * onItemClick. Two banks with the same name keep only the code put last, and entries from
     * earlier list builds stay in the map.
     */
    private HashMap<String, String> banksData = new HashMap<>();

    /**
     * bankName stays null until a row is clicked, so a merchant-initiated request logs a null bank
     * name.
     */
    private String bankName, selected_bank_code = "";
    /**
     * Set just before a request is sent. Both onEvent handlers subtract it from the current time
     * to log elapsed milliseconds, so they depend on a request having been sent from here first.
     */
    private Date startTime;

    /**
     * Stores both objects as Serializable arguments under the keys that onCreateView reads back.
     * The fragment should be created here so those arguments exist.
     */
    public static EMIFragment instance(Checkout checkout, PmiResponse pmiResponse) {
        EMIFragment fragment = new EMIFragment();
        Bundle args = new Bundle();
        args.putSerializable("checkoutData", checkout);
        args.putSerializable("pmiResponseData", pmiResponse);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Registration is what lets the two onEvent handlers receive transaction events; onDetach
        // undoes it.
        EventBus.getDefault().register(this);

        Constant.showOutputLog("==>>" + FRAGMENT_TAG, "onAttach");

        // Prefers the attached context when it is an Activity and falls back to getActivity()
        // otherwise.
        Activity activity = getActivity();
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
        try {
            // Rethrows the cast failure with a message that names the interface the host must
            // implement.
            dataPasser = (IntfOnFragmentDataPass) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement IntfOnFragmentDataPass Interface");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // getArguments() is non-null only when the fragment was built through instance().
        checkoutData = (Checkout) getArguments().getSerializable("checkoutData");
	    pmiData = (PmiResponse) getArguments().getSerializable("pmiResponseData");

        // Layout and view ids are resolved by name at runtime. A name that is not found resolves
        // to 0, and inflating or finding id 0 fails.
        View rootView = inflater.inflate(getResources().getIdentifier("belbevel_fragment_netbanking", "layout", getActivity().getPackageName()), container, false);
        searchText = "";

        edtSearch = rootView.findViewById(getResources().getIdentifier("belbevel_et_search_bank", "id", getActivity().getPackageName()));
        edtSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A fresh adapter on each text change makes the filtered list start empty, because
                // prepareListData only appends.
                adapter = new BankListAdapter(getActivity(), FRAGMENT_TAG);
                searchText = s.toString();
                prepareListData(searchText);
                setListData();
            }
        });

        list = rootView.findViewById(getResources().getIdentifier("belbevel_list", "id", getActivity().getPackageName()));

        adapter = new BankListAdapter(getActivity(), FRAGMENT_TAG);

        // Each fragment owns its own PaymentService and ServiceManager pair, used for the request
        // and for event logging.
        mService = new PaymentService();
        mServiceManager = new ServiceManager(mService);

        list.setOnItemClickListener(this);

        // If either argument is missing, no list is shown and no request is sent.
        if (checkoutData != null && pmiData != null) {
            // The payment method token doubles as the bank code in the merchant-initiated branch.
            String token = checkoutData.getMerchantRequestPayload().getPayment().getMethod().getToken();

            // Merchant-initiated transactions skip the bank list and use the token directly
            if (checkoutData.getMerchantRequestPayload().getTransaction().getMerchantInitiated().equalsIgnoreCase("Y")) {
                networkCallWithBankCode(token);

            } else {
                // searchText is empty here, so every bank is added.
                prepareListData(searchText);
                setListData();
            }
        }

        return rootView;
    }

    /**
     * A null or empty code only logs a message. Otherwise, when online, the checkout fields are
     * set before the payload is read, so request_payload carries type "T", method "E" and this
     * code. Any exception shows ERROR_BELBEVEL_003.
     */
    private void networkCallWithBankCode(String bankCode) {

        if (bankCode != null && !bankCode.isEmpty()) {

            Constant.showOutputLog(FRAGMENT_TAG, " ==>>  BankCode is : " + selected_bank_code);


            try {

                // When offline, no request is sent. An InternetStatusEvent(false) is posted for
                // other subscribers instead.
                if (NetworkStateReceiver.isOnline(getActivity())) {

                    try {
                        if (checkoutData != null) {

                            // Taken before the request so the logged duration covers the whole
                            // network round trip.
                            startTime = new Date();
                            checkoutData.setTransactionRequestType("T");
                            checkoutData.setPaymentMethodType("E");
                            checkoutData.setPaymentMethodToken(bankCode);
                            request_payload = checkoutData.getMerchantRequestPayload();
                            ((PaymentActivity) getActivity()).showProgressLoader();
                            mServiceManager.callTRequest(request_payload, getActivity());
                        }
                    } catch (Exception exp) {
                        ((PaymentActivity) getActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_003", "DEFAULT ERROR");

                    }
                } else {
                    EventBus.getDefault().post(new InternetStatusEvent(false));
                }
            } catch (Exception ee) {
                ((PaymentActivity) getActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_003", "DEFAULT ERROR");

            }
        } else Constant.showOutputLog(FRAGMENT_TAG, " BankCode is EMPTY or NULL");
    }

    /**
     * An empty error code in the payment method means success. Any other code goes to
     * transactionError with its description. Any exception while reading the response shows
     * ERROR_BELBEVEL_003.
     */
    @SuppressWarnings("unused")
    @Subscribe
    public void onEvent(TransactionResponseEvent transactionResponseEvent) {
        // Runs for every TransactionResponseEvent while the fragment is registered, not only for
        // requests it sent itself.
        Constant.showOutputLog(FRAGMENT_TAG, "got T response");
        ((PaymentActivity) getActivity()).hideProgressLoader();

        if (transactionResponseEvent.getResponse() != null) {

            // PASS is logged whenever a response object exists, before its error code is checked.
            EventLogger.callEventLogging("T", "click", "button:EMISubmit", new Date().getTime() - startTime.getTime(), "PASS", checkoutData, FRAGMENT_TAG, bankName, "", "\t", mServiceManager,getActivity());
            Constant.showOutputLog(FRAGMENT_TAG, transactionResponseEvent.getResponse().toString());
            try {


                // A null payment method, error or code throws here and ends in the
                // ERROR_BELBEVEL_003 alert.
                if (transactionResponseEvent.getResponse().getPaymentMethod().getError().getCode().isEmpty()) {

                    PaymentMethodResponse paymentMethodResponse = transactionResponseEvent.getResponse().getPaymentMethod();
                    if (paymentMethodResponse != null) {
                        prepareWebviewData(paymentMethodResponse);
                    } else
                        Constant.showOutputLog(FRAGMENT_TAG, "got NULL PaymentMethod value in T response");


                } else {
                    ((PaymentActivity) getActivity()).transactionError(transactionResponseEvent.getResponse().getPaymentMethod().getError().getCode(), transactionResponseEvent.getResponse().getPaymentMethod().getError().getDesc());
                }
            } catch (Exception exp) {
                ((PaymentActivity) getActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_003", "DEFAULT ERROR");

            }
        } else {
            // A null response is logged as FAIL; no alert is shown and only the loader is hidden.
            EventLogger.callEventLogging("T", "click", "button:EMISubmit", new Date().getTime() - startTime.getTime(), "FAIL", checkoutData, FRAGMENT_TAG, bankName, "", "\t", mServiceManager,getActivity());
            Constant.showOutputLog(FRAGMENT_TAG, "Null T response");
        }
    }

    /**
     * Hides the loader, logs a FAIL and shows ERROR_BELBEVEL_100 with the error's description.
     */
    @SuppressWarnings("unused")
    @Subscribe
    public void onEvent(TransactionErrorEvent transactionErrorEvent) {
        ((PaymentActivity) getActivity()).hideProgressLoader();
        // The duration is the current time minus startTime, e.g. a request sent at 10 000 ms and
        // failed at 12 500 ms logs 2 500.
        EventLogger.callEventLogging("T", "click", "button:EMISubmit", new Date().getTime() - startTime.getTime(), "FAIL", checkoutData, FRAGMENT_TAG, bankName, "", "\t", mServiceManager,getActivity());

        ((PaymentActivity) getActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_100", transactionErrorEvent.getError().getDesc());
    }

    /**
     * Appends the matching top banks and then the matching other banks to the current adapter,
     * without clearing it. Callers therefore pass a new adapter first. Matching is a
     * case-insensitive substring test in the default locale, so the keyword "ban" matches "North
     * Bank".
     */
    private void prepareListData(String keyword) {

        // Assumes getBanks() is non-null. Without EMI banks nothing is added.
        EmiBanks emibanks = pmiData.getBanks().getEmiBanks();
        if (emibanks != null) {

            // A section is read only when its count is positive; a positive count with a null list
            // adds nothing.
            int top_bank_count = emibanks.getTopBanksCount();
            int other_bank_count = emibanks.getOtherBanksCount();

            if (top_bank_count > 0) {

                BankEntry bank = new BankEntry();
                if (other_bank_count > 0) {
                    bank.setBankName("Popular EMI Banks");
                    bank.setBankCode("");
                } else {
                    bank.setBankName("EMI Banks");
                    bank.setBankCode("");
                }

                List<BankEntry> top_banks = emibanks.getTopBanks();

                if (top_banks != null) {
                    for (BankEntry indivisualbank : top_banks
                            ) {
                        // A null or empty keyword adds every bank in the section.
                        if (keyword != null && keyword.length() > 0) {
                            if (indivisualbank.getBankName().toUpperCase(Locale.getDefault()).contains(keyword.toUpperCase(Locale.getDefault()))) {
                                adapter.addItem(indivisualbank);
                            }
                        } else {
                            adapter.addItem(indivisualbank);
                        }
                        // Recorded outside the filter, so the map holds every bank, not just the
                        // visible ones.
                        banksData.put(indivisualbank.getBankName(), indivisualbank.getBankCode());
                    }
                }

            }

            if (other_bank_count > 0) {

                BankEntry bank = new BankEntry();
                if (top_bank_count > 0) {
                    bank.setBankName("Other EMI Banks");
                    bank.setBankCode("");
                } else {
                    bank.setBankName("EMI Banks");
                    bank.setBankCode("");
                }

                List<BankEntry> other_banks = emibanks.getOtherBanks();

                if (other_banks != null) {
                    for (BankEntry indivisualbank : other_banks
                            ) {
                        if (keyword != null && keyword.length() > 0) {
                            if (indivisualbank.getBankName().toUpperCase(Locale.getDefault()).contains(keyword.toUpperCase(Locale.getDefault()))) {
                                adapter.addItem(indivisualbank);
                            }
                        } else {
                            adapter.addItem(indivisualbank);
                        }
                        // Same mapping as for top banks; a name in both sections keeps the
                        // other-bank code.
                        banksData.put(indivisualbank.getBankName(), indivisualbank.getBankCode());
                    }
                }

            }
        }
    }

    /**
     * Only the "NET" subtype opens the web view; any other subtype is just logged. A null or empty
     * ACS URL shows ERROR_BELBEVEL_004.
     */
    private void prepareWebviewData(PaymentMethodResponse paymentMethodResponse) {


        // Any exception while reading the response or building the intent shows
        // ERROR_BELBEVEL_003.
        try {

            Map<String, String> params = new HashMap<>();
            StringBuilder sbPostData = new StringBuilder();
            List<Map<String, String>> acs_param = new ArrayList<>();
            String urltype = paymentMethodResponse.getAuthentication().getSubType();

            if (urltype != null && urltype.equalsIgnoreCase("NET")) {

                String bank_acs_url = paymentMethodResponse.getACS().getBankAcsUrl();


                if (bank_acs_url != null && !bank_acs_url.equalsIgnoreCase("")) {
                    // A null parameter list makes size() throw, which ends in the
                    // ERROR_BELBEVEL_003 alert.
                    acs_param = paymentMethodResponse.getACS().getBankAcsParams();

                    Intent intent_web_view = new Intent(getActivity(), WebViewActivity.class);
                    intent_web_view.putExtra("web_url", bank_acs_url);


                    if (acs_param.size() > 0) {

                        // Flattens the list of maps into one map, so a key that appears again
                        // overwrites its earlier value. A null key or value throws on toString().
                        for (Map<String, String> item : acs_param) {
                            for (Map.Entry<String, String> entry : item.entrySet()) {
                                params.put(entry.getKey().toString(), entry.getValue().toString());
                            }
                        }


                        // Values are URL-encoded as UTF-8 but keys are not, and HashMap order
                        // decides the order of the pairs. For {a="x y", b="1"} this builds
                        // "a=x+y&b=1&", in either order.
                        for (Object key : params.keySet()) {
                            sbPostData.append(key.toString() + "=" + URLEncoder.encode(params.get(key.toString()), "UTF-8") + "&");
                        }

                        // POST mode is used in both branches; only the body differs.
                        intent_web_view.putExtra("req_load_type", "posturl");

                        // Drop the trailing '&'
                        String temp = sbPostData.toString();
                        // If every map in the list was empty, the builder is empty here and
                        // substring(0, -1) throws, ending in the ERROR_BELBEVEL_003 alert.
                        temp = temp.substring(0, temp.length() - 1);

                        intent_web_view.putExtra("req_load_type_param", temp);
                    } else {
                        intent_web_view.putExtra("req_load_type", "posturl");
                        // The bank's ACS URL is still posted to, with an empty body.
                        intent_web_view.putExtra("req_load_type_param", "");
                    }
                    intent_web_view.putExtra("checkoutData", checkoutData);
                    // Started from the activity, so the result with request code 2 goes to the
                    // activity's onActivityResult, not to this fragment.
                    getActivity().startActivityForResult(intent_web_view, 2);

                } else {

                    ((PaymentActivity) getActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_004", "INVALID URL");
                }

            } else {
                // Any subtype other than "NET", or a null one, only logs; the loader is already
                // hidden and no alert is shown.
                Constant.showOutputLog(FRAGMENT_TAG, "subtype is not NET type=================>>>");
            }
        } catch (Exception exp) {

            ((PaymentActivity) getActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_003", "DEFAULT ERROR");
        }

    }

    private void setListData() {

        // Looked up through the activity rather than rootView, so the view must be reachable from
        // the activity's own hierarchy.
        View imgSeperator = getActivity().findViewById(getResources().getIdentifier("imageView1", "id", getActivity().getPackageName()));
        imgSeperator.setVisibility(View.VISIBLE);
        edtSearch.setVisibility(View.VISIBLE);

        // Attaching the adapter replaces any previous one, which is how a search refreshes the
        // list.
        list.setAdapter(adapter);
    }

    /**
     * Passes a new empty CardData to the host and hides the keyboard. It then reads the bank name
     * from the clicked row's label and sends the request with that bank's code.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List item is selected

        data = new CardData();
        dataPasser.cardDataFromFragment(data);

        InputMethodManager inputManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        inputManager.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);

        // The bank name is taken from the row's visible text, so it must match the name stored in
        // banksData exactly for the lookup to succeed.
        bankName = ((TextView) view.findViewById(getResources().getIdentifier("belbevel_list_pm_text_label", "id", getActivity().getPackageName()))).getText().toString();

        if (banksData.containsKey(bankName)) {

            selected_bank_code = banksData.get(bankName);

            // The stored code is the one logged and sent; a bank with an empty code only logs.
            networkCallWithBankCode(selected_bank_code);

        } else Constant.showOutputLog(FRAGMENT_TAG, " HashMap does not contain the BANK NAME");


    }

    @Override
    public void onPause() {
        super.onPause();
        Constant.showOutputLog("==>>" + FRAGMENT_TAG, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Constant.showOutputLog("==>>" + FRAGMENT_TAG, "onResume");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pairs with the registration in onAttach; after detach, transaction events no longer
        // reach this fragment.
        EventBus.getDefault().unregister(this);
        Constant.showOutputLog("==>>" + FRAGMENT_TAG, "onDetach");

    }
}
