/*
 * Shows a searchable list of cash-card entries taken from a payment-method response and sends a
 * transaction request through ServiceManager, either when the user taps an entry or at once when
 * the checkout is flagged merchant-initiated. onCreateView reads the checkout and response from
 * the fragment arguments, fills a sectioned BankListAdapter through prepareListData and binds it
 * with setListData. Typing in the search field rebuilds the adapter with a case-insensitive
 * filter. A tap looks up the tapped label in the name-to-code map banksData and calls
 * networkCallWithBankCode, which records startTime and shows a loader. While the fragment is
 * attached, results arrive on EventBus as TransactionResponseEvent or TransactionErrorEvent; a
 * response with no error code becomes a WebViewActivity launch that posts the ACS parameters to
 * the bank URL.
 */
package com.belbevel.android.payment;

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
import com.belbevel.android.payment.event.TransactionResponseEvent;
import com.belbevel.android.payment.event.TransactionErrorEvent;
import com.belbevel.android.payment.model.Checkout;
import com.belbevel.android.payment.model.CardData;
import com.belbevel.android.payment.model.request.RequestPayload;
import com.belbevel.android.payment.model.response.pmi.BankEntry;
import com.belbevel.android.payment.model.response.pmi.CashCardsInfo;
import com.belbevel.android.payment.model.response.pmi.PmiResponse;
import com.belbevel.android.payment.model.response.PaymentMethodResponse;
import com.belbevel.android.payment.network.NetworkStateReceiver;
import com.belbevel.android.payment.util.Constant;
import com.belbevel.android.payment.util.EventLogger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A fragment containing CashCard related payment instrument UI elements.
 */
public class CashCardFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Tag used for this fragment's log output.
     */
    public static final String FRAGMENT_TAG = "CashCard";
    private CardData data;
    private Checkout checkoutData;
    private RequestPayload requestPayload;
    private ListView list;
    private BankListAdapter adapter;
    private EditText edtSearch;
    /**
     * searchText holds the current filter, where empty means show every entry; bankName is the
     * label last tapped and is sent as the bank name in every event log.
     */
    private String searchText, bankName;
    /**
     * Maps display name to bank code so onItemClick can resolve a tapped label; a later entry with
     * the same name overwrites the earlier code.
     */
    private HashMap<String, String> banksData = new HashMap<>();
    /**
     * Code of the last tapped entry; stays empty until a tap finds a matching name.
     */
    private String selectedBankCode = "";
    private PmiResponse pmiData;
    private ServiceManager mServiceManager;
    private PaymentService mService;
    /**
     * Host activity cast in onAttach; it receives card data on each tap.
     */
    private IntfOnFragmentDataPass dataPasser;

    /**
     * Set just before a request is sent; both event handlers subtract it from their own end time
     * to get the elapsed milliseconds they log.
     */
    private Date startTime;

    /**
     * @param checkoutData -  checkoutData
     * @param pmiResponse  -  pmiResponse
     * @return CashCardFragment instance.
     */
    public static CashCardFragment instance(final Checkout checkoutData, final PmiResponse pmiResponse) {
        // Both objects travel in the argument Bundle as Serializable and are read back in
        // onCreateView, so they come back when the framework recreates the fragment from its
        // arguments.
        CashCardFragment cashCard = new CashCardFragment();
        Bundle args = new Bundle();
        args.putSerializable("checkoutData", checkoutData);
        args.putSerializable("pmiResponseData", pmiResponse);
        cashCard.setArguments(args);
        return cashCard;
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Paired with the matching call in onDetach, so the @Subscribe handlers below stay bound
        // only while the fragment is attached.
        EventBus.getDefault().register(this);
        Constant.showOutputLog("==>>CashCard", "onAttach");
        // The host activity must implement IntfOnFragmentDataPass, or attaching fails with a
        // ClassCastException naming the activity.
        try {
            dataPasser = (IntfOnFragmentDataPass) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement IntfOnFragmentDataPass Interface");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregistering here stops events from reaching a detached fragment, where getActivity
        // would return null.
        EventBus.getDefault().unregister(this);
        Constant.showOutputLog("==>>CashCard", "onDetach");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments must have been set through instance(); without them getArguments is null and
        // this line throws.
        checkoutData = (Checkout) getArguments().getSerializable("checkoutData");
        pmiData = (PmiResponse) getArguments().getSerializable("pmiResponseData");
        // Layout and view ids are resolved by name at runtime with getIdentifier, so the host
        // package must ship resources with these names; a missing name yields id 0 and inflating
        // or looking it up fails.
        View rootView = inflater.inflate(getResources().getIdentifier("belbevel_fragment_netbanking", "layout", getActivity().getPackageName()), container, false);
        // Starts unfiltered, so the first prepareListData call lists every entry.
        searchText = "";
        edtSearch = rootView.findViewById(getResources().getIdentifier("belbevel_et_search_bank", "id", getActivity().getPackageName()));
        edtSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // A fresh adapter is made on every edit, which drops the previous rows;
                // prepareListData then appends only matches and setListData puts it on the list.
                // Typing "ab" rebuilds twice, once for "a" and once for "ab".
                adapter = new BankListAdapter(getActivity(), "CashCards");
                searchText = s.toString();
                prepareListData(searchText);
                setListData();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        list = rootView.findViewById(getResources().getIdentifier("belbevel_list", "id", getActivity().getPackageName()));
        adapter = new BankListAdapter(getActivity(), "CashCards");
        mService = new PaymentService();
        mServiceManager = new ServiceManager(mService);
        list.setOnItemClickListener(this);
        // Nothing is shown or sent if either argument is missing.
        if (checkoutData != null && pmiData != null) {
            String bankCode = checkoutData.getMerchantRequestPayload().getPayment().getMethod().getToken();
            // If the merchant-initiated value equals "Y", ignoring case, the token already in the
            // payment method is sent directly and no list is built; otherwise the list is shown
            // for the user to choose from.
            if (checkoutData.getMerchantRequestPayload().getTransaction().getMerchantInitiated().equalsIgnoreCase("Y")) {
                networkCallWithBankCode(bankCode);
            } else {
                prepareListData(searchText);
                setListData();
            }
        }
        return rootView;
    }

    /**
     * This method communicate with Service and initiates T-request.
     *
     * @param bankCode - bankCode
     */
    private void networkCallWithBankCode(final String bankCode) {
        // A null or empty code only logs; no request is sent and no loader appears.
        if (bankCode != null && !bankCode.isEmpty()) {
            Constant.showOutputLog(FRAGMENT_TAG, " ==>>  BankCode is : " + selectedBankCode);
            try {
                // check network availability
                if (NetworkStateReceiver.isOnline(getActivity())) {
                    try {
                        if (checkoutData != null) {
                            // Set before the request so the event handlers can measure the round
                            // trip.
                            startTime = new Date();
                            // The checkout is updated with the chosen code and the fixed request
                            // and method types before its merchant request payload is read and
                            // sent.
                            checkoutData.setTransactionRequestType("T");
                            checkoutData.setPaymentMethodType("A");
                            checkoutData.setPaymentMethodToken(bankCode);
                            requestPayload = checkoutData.getMerchantRequestPayload();
                            // show please wait progressbar before actual network transaction
                            ((PaymentActivity) getActivity()).showProgressLoader();
                            // No result comes back from this call; it arrives later as a
                            // TransactionResponseEvent or TransactionErrorEvent on EventBus.
                            mServiceManager.callTRequest(requestPayload, getActivity());
                        }
                    } catch (Exception e) {
                        ((PaymentActivity) getActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_003", "DEFAULT ERROR");                    }
                } else {
                    EventBus.getDefault().post(new InternetStatusEvent(false));
                }
            } catch (Exception e) {
                ((PaymentActivity) getActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_003", "DEFAULT ERROR");            }
        } else {
            Constant.showOutputLog(FRAGMENT_TAG, " BankCode is EMPTY or NULL");
        }
    }

    /**
     * Appends headers and entries to the current adapter without clearing it, so callers supply a
     * new adapter when rebuilding. With both groups present the headers are "Popular CashCards"
     * then "Other CashCards"; with only one group a single "CashCards" header is added. A header
     * depends only on its count being positive, so it appears even if the search matches none of
     * its entries or its list is null.
     */
    private void prepareListData(final String searchText) {
        CashCardsInfo cashCards = pmiData.getBanks().getCashCards();
        if (cashCards != null) {
            int topCashCardsCount = cashCards.getTopBanksCount();
            int otherCashCardsCount = cashCards.getOtherBanksCount();
            if (topCashCardsCount > 0) {
                BankEntry bankEntryHeader = new BankEntry();
                if (otherCashCardsCount > 0) {
                    bankEntryHeader.setBankName("Popular CashCards");
                    bankEntryHeader.setBankCode("");
                } else {
                    bankEntryHeader.setBankName("CashCards");
                    bankEntryHeader.setBankCode("");
                }
                adapter.addSectionHeaderItem(bankEntryHeader);
                List<BankEntry> topBanks = cashCards.getTopBanks();
                if (topBanks != null) {
                    for (BankEntry bankEntry : topBanks) {
                        if (searchText != null && searchText.length() > 0) {
                            // Case-insensitive substring test in the default locale; a search for
                            // "cash" matches an entry named "My CashCard".
                            if (bankEntry.getBankName().toUpperCase(Locale.getDefault()).contains(searchText.toUpperCase(Locale.getDefault()))) {
                                adapter.addItem(bankEntry);
                            }
                        } else {
                            adapter.addItem(bankEntry);
                        }
                        // The name-to-code pair is recorded even when the filter skipped the
                        // entry.
                        banksData.put(bankEntry.getBankName(), bankEntry.getBankCode());
                    }
                }
            }
            if (otherCashCardsCount > 0) {
                BankEntry bankEntryHeader = new BankEntry();
                if (topCashCardsCount > 0) {
                    bankEntryHeader.setBankName("Other CashCards");
                    bankEntryHeader.setBankCode("");
                } else {
                    bankEntryHeader.setBankName("CashCards");
                    bankEntryHeader.setBankCode("");
                }
                adapter.addSectionHeaderItem(bankEntryHeader);
                List<BankEntry> otherBanks = cashCards.getOtherBanks();
                if (otherBanks != null) {
                    for (BankEntry bankEntry : otherBanks) {
                        if (searchText != null && searchText.length() > 0) {
                            if (bankEntry.getBankName().toUpperCase(Locale.getDefault()).contains(searchText.toUpperCase(Locale.getDefault()))) {
                                adapter.addItem(bankEntry);
                            }
                        } else {
                            adapter.addItem(bankEntry);
                        }
                        banksData.put(bankEntry.getBankName(), bankEntry.getBankCode());
                    }
                }
            }
        }
    }

    /**
     * Only a response whose authentication subtype is "NET", ignoring case, opens the web view;
     * any other subtype only logs. A null or empty ACS URL shows an INVALID URL alert, and any
     * exception, such as a null part of the response, shows the default error alert.
     */
    private void prepareWebviewData(final PaymentMethodResponse paymentMethodResponse) {
        try {
            Map<String, String> hashMapParams = new HashMap<>();
            StringBuilder postVal = new StringBuilder();
            String subType = paymentMethodResponse.getAuthentication().getSubType();
            if (subType != null && subType.equalsIgnoreCase("NET")) {
                String bankAcsUrl = paymentMethodResponse.getACS().getBankAcsUrl();
                if (bankAcsUrl != null && !bankAcsUrl.equalsIgnoreCase("")) {
                    List<?> dataList = paymentMethodResponse.getACS().getBankAcsParams();
                    Intent intent = new Intent(getActivity(), WebViewActivity.class);
                    intent.putExtra("web_url", bankAcsUrl);
                    
                    if (dataList.size() > 0) {
                        // each ACS param is a map of name/value pairs
                        for (Object bankAcsParam : dataList) {
                            // Each list element is cast to a Map and every entry goes into one
                            // map, so a key that repeats keeps its last value.
                            for (Map.Entry<?, ?> entry : ((Map<?, ?>) bankAcsParam).entrySet()) {
                                hashMapParams.put(entry.getKey().toString(), entry.getValue().toString());
                            }
                        }
                        
                        for (String key : hashMapParams.keySet()) {
                            // Values are URL-encoded as UTF-8 but keys are not, and the order
                            // follows HashMap iteration rather than the response order.
                            postVal.append(key + "=" + URLEncoder.encode(hashMapParams.get(key), "UTF-8") + "&");
                        }
                        
                        intent.putExtra("req_load_type", "posturl");
                        // Drops the trailing ampersand: params a=1 and b="x y" give "a=1&b=x+y",
                        // with the pairs in either order.
                        intent.putExtra("req_load_type_param", postVal.toString().substring(0, (postVal.toString().length() - 1)));
                        
                    } else {
                        // With no params the page is still requested as a POST, with an empty
                        // body.
                        intent.putExtra("req_load_type", "posturl");
                        intent.putExtra("req_load_type_param", "");
                    }
                    intent.putExtra("checkoutData", checkoutData);
                    // Started from the activity with request code 2, so the result goes to the
                    // activity's onActivityResult and not to this fragment's.
                    getActivity().startActivityForResult(intent, 2);
                } else {
                    ((PaymentActivity) getActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_004", "INVALID URL");
                }
            } else {
                Constant.showOutputLog(FRAGMENT_TAG, "subtype is not NET type=================>>>");
            }
        } catch (Exception e) {
            ((PaymentActivity) getActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_003", "DEFAULT ERROR");        }
    }

    private void setListData() {
        // The search icon and field become visible only once data is bound; the icon is looked up
        // in the activity's view, not in this fragment's root.
        getActivity().findViewById(getResources().getIdentifier("imageView1", "id", getActivity().getPackageName())).setVisibility(View.VISIBLE);//search symbol
        edtSearch.setVisibility(View.VISIBLE);//search field
        list.setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A new empty CardData is handed to the host on every tap, before the bank is looked up.
        data = new CardData();
        dataPasser.cardDataFromFragment(data);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
        TextView bankLabel = view.findViewById(getResources().getIdentifier("belbevel_list_pm_text_label", "id", getActivity().getPackageName()));
        // The tapped row's label is the key into banksData, so it must match the name stored by
        // prepareListData; a header row finds no code unless an entry shares its title, and then
        // only logs.
        String bank = bankLabel.getText().toString();
        bankName = bank;
        // check if hashmap contains the bankName on which user tapped 
        if (banksData.containsKey(bank)) {
            selectedBankCode = banksData.get(bankName);
            networkCallWithBankCode(selectedBankCode);
        } else {
            Constant.showOutputLog(FRAGMENT_TAG, " HashMap does not contain the BANK NAME");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Constant.showOutputLog("==>>CashCard", "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Constant.showOutputLog("==>>CashCard", "onResume");
    }

    //Event-Bus subscriber for the T response event
    @Subscribe
    public void onEvent(TransactionResponseEvent event) {
        Constant.showOutputLog(FRAGMENT_TAG, "got T response");
        ((PaymentActivity) getActivity()).hideProgressLoader();
        // Both branches log the same click event and differ only in status: PASS for a non-null
        // response, FAIL for null.
        if (event.getResponse() != null) {
            // event logging
            Date endTime = new Date();
            String event_type = "click", response_type = "T", label = "button:CashCardsSubmit", event_status = "PASS", payment_mode = "CashCards", bank_name = bankName, bank_code = "", message = "";
            // Milliseconds since networkCallWithBankCode set startTime; a start of 1000 and an end
            // of 3500 give 2500.
            long time_diff = endTime.getTime() - startTime.getTime();
            EventLogger.callEventLogging(response_type, event_type, label, time_diff, event_status, checkoutData, payment_mode, bank_name, bank_code, message, mServiceManager, getActivity());
            Constant.showOutputLog(FRAGMENT_TAG, event.getResponse().toString());
            try {
                // An empty error code takes the success path; a non-empty code is passed with its
                // description to the activity's transactionError. A null anywhere in this chain is
                // caught and shows the default error alert.
                if (event.getResponse().getPaymentMethod().getError().getCode().isEmpty()) {
                    PaymentMethodResponse paymentMethodResponse = event.getResponse().getPaymentMethod();
                    if (paymentMethodResponse != null) {
                        prepareWebviewData(paymentMethodResponse);
                    } else {
                        Constant.showOutputLog(FRAGMENT_TAG, "got NULL PaymentMethod value in T response");
                    }
                } else {
                    ((PaymentActivity) getActivity()).transactionError(event.getResponse().getPaymentMethod().getError().getCode(), event.getResponse().getPaymentMethod().getError().getDesc());
                }
            } catch (Exception exception) {
                ((PaymentActivity) getActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_003", "DEFAULT ERROR");            }
        } else {
            // event logging
            Date endTime = new Date();
            String event_type = "click", response_type = "T", label = "button:CashCardsSubmit", event_status = "FAIL", payment_mode = "CashCards", bank_name = bankName, bank_code = "", message = "";
            long time_diff = endTime.getTime() - startTime.getTime();
            EventLogger.callEventLogging(response_type, event_type, label, time_diff, event_status, checkoutData, payment_mode, bank_name, bank_code, message, mServiceManager, getActivity());
            Constant.showOutputLog(FRAGMENT_TAG, "Null T response");
        }
    }

    //Event-Bus subscriber for the T error event
    @Subscribe
    public void onEvent(TransactionErrorEvent event) {
        ((PaymentActivity) getActivity()).hideProgressLoader();
        // event logging
        Date endTime = new Date();
        // Transport errors are logged as FAIL and shown under code ERROR_BELBEVEL_100 with the
        // description from the event.
        String event_type = "click", response_type = "T", label = "button:CashCardsSubmit", event_status = "FAIL", payment_mode = "CashCards", bank_name = bankName, bank_code = "", message = "";
        // Same timing as the response handler, from the startTime set when the request was sent.
        long time_diff = endTime.getTime() - startTime.getTime();
        EventLogger.callEventLogging(response_type, event_type, label, time_diff, event_status, checkoutData, payment_mode, bank_name, bank_code, message, mServiceManager, getActivity());
        ((PaymentActivity) getActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_100", event.getError().getDesc());
    }
}
