/*
 * Runs the NEFT payment step of a checkout: instance() packs a Checkout and a PmiResponse into the
 * fragment arguments, and onCreateView reads them back. For a merchant-initiated checkout it sends
 * the transaction request at once, using the payment method token as the bank code. Otherwise it
 * looks up the bank code of the "NEFT RTGS EFMS" entry and shows the pay button, and a click sends
 * the same request. The reply comes back through EventBus, which is subscribed only between
 * onAttach and onDetach. A reply with no error opens WebViewActivity at the bank ACS URL, and
 * errors go to the host, which must implement IntfOnFragmentDataPass and is cast to
 * PaymentActivity.
 */
package com.belbevel.android.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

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
import com.belbevel.android.payment.model.response.pmi.NeftRtgsBanks;
import com.belbevel.android.payment.model.response.pmi.PmiResponse;
import com.belbevel.android.payment.network.NetworkStateReceiver;
import com.belbevel.android.payment.util.Constant;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *  Fragment for NEFT payment method
 */
public class NEFTFragment extends Fragment implements View.OnClickListener {

	/**
	 * Used as the prefix of every log line this fragment writes.
	 */
	public static final String FRAGMENT_TAG = "NEFT";

	/**
	 * Bank name compared case-insensitively against the PMI bank entries to find the code that is
	 * sent as the payment method token.
	 */
	private static final String NEFT_RTGS = "NEFT RTGS EFMS";

	/**
	 * Set just before each transaction request, from the checkout after its type, method and token
	 * have been updated.
	 */
	private RequestPayload request_payload;

	private PmiResponse pmiData;

	/**
	 * Both are created fresh each time onCreateView runs, so a recreated view gets a new manager.
	 */
	private PaymentService mService;
	private ServiceManager mServiceManager;

	/**
	 * Replaced with a new, empty CardData on every pay click and handed to the host.
	 */
	private CardData data;
	/**
	 * The host activity, cast in onAttach, which fails fast if the host lacks the interface.
	 */
	private IntfOnFragmentDataPass dataPasser;

	private Checkout checkoutData;
	/**
	 * Stays empty until prepareListData finds a matching bank, and while it is empty a pay click
	 * only logs.
	 */
	private String selected_bank_code = "";

	private LinearLayout lytNote;
	private Button btnPay;
	private CheckBox chkAccept;
	private TextView txtAccept;

	/**
	 * Keeps both objects in the arguments Bundle so they survive fragment recreation, and the keys
	 * must match those read in onCreateView.
	 */
	public static NEFTFragment instance(Checkout checkoutData, PmiResponse pmiResponse) {

		NEFTFragment fragment = new NEFTFragment();
		Bundle args = new Bundle();

		args.putSerializable("checkoutData", checkoutData);
		args.putSerializable("pmiResponseData", pmiResponse);

		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Registering here and unregistering in onDetach means transaction events reach this
		// fragment only while it is attached.
		EventBus.getDefault().register(this);
		Constant.showOutputLog("==>>" + FRAGMENT_TAG, "onAttach");

		// Prefers the passed context when it is an Activity, and falls back to getActivity()
		// otherwise.
		Activity activity = getActivity();
		if (context instanceof Activity) {
			activity = (Activity) context;
		}

		try {
			dataPasser = (IntfOnFragmentDataPass) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement IntfOnFragmentDataPass Interface");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		EventBus.getDefault().unregister(this);
		Constant.showOutputLog("==>>" + FRAGMENT_TAG, "onDetach");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Arguments are read on every view creation, so a fragment built without instance() fails
		// here because getArguments() is null.
		checkoutData = (Checkout) getArguments().getSerializable("checkoutData");
		pmiData = (PmiResponse) getArguments().getSerializable("pmiResponseData");

		// The layout and view ids are resolved by name at runtime with getIdentifier, which
		// returns 0 for a missing name, and inflating or finding that id then fails.
		View view = inflater.inflate(
				getResources().getIdentifier("belbevel_fragment_neft", "layout", getActivity().getPackageName()), container,
				false);

		lytNote = view
				.findViewById(getResources().getIdentifier("belbevel_note_lyt", "id", getActivity().getPackageName()));
		btnPay = view
				.findViewById(getResources().getIdentifier("belbevel_upi_pay_btn", "id", getActivity().getPackageName()));
		btnPay.setOnClickListener(this);

		chkAccept = view
				.findViewById(getResources().getIdentifier("belbevel_chk_accept_terms", "id", getActivity().getPackageName()));
		txtAccept = view
				.findViewById(getResources().getIdentifier("belbevel_txt_accept", "id", getActivity().getPackageName()));

		String finalString = getString(
				getResources().getIdentifier("belbevel_neft_accept_label", "string", getActivity().getPackageName()));
		SpannableString ss = new SpannableString(finalString);

		ClickableSpan clickableSpan = new ClickableSpan() {
			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setUnderlineText(false);
			}

			@Override
			public void onClick(View widget) {
				Toast.makeText(getActivity(), "Clicked", Toast.LENGTH_SHORT).show();
			}
		};

		// The link covers the label from character 13 to its end, so a translated label shorter
		// than 13 characters makes setSpan throw.
		ss.setSpan(new URLSpan("https://www.checkout-provider.example/jscheckout/server//others/terms-conditions.html"), 13,
				ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		txtAccept.setText(ss);
		// LinkMovementMethod is what makes the URLSpan respond to taps, and the transparent
		// highlight hides the tap colour.
		txtAccept.setMovementMethod(LinkMovementMethod.getInstance());
		txtAccept.setHighlightColor(Color.TRANSPARENT);

		mService = new PaymentService();
		mServiceManager = new ServiceManager(mService);

		// With no checkout data no request is made and the note and pay button keep their layout
		// visibility.
		if (checkoutData != null) {
			String token = checkoutData.getMerchantRequestPayload().getPayment().getMethod().getToken();

			// "Y" skips the bank list and pay button entirely and uses the payload's method token
			// directly as the bank code.
			if (checkoutData.getMerchantRequestPayload().getTransaction().getMerchantInitiated()
					.equalsIgnoreCase("Y")) {
				networkCallWithBankCode(token);
			} else {
				prepareListData();
				lytNote.setVisibility(View.VISIBLE);
				btnPay.setVisibility(View.VISIBLE);

				// The divider is looked up in the host activity's view tree, not in this
				// fragment's layout.
				View imgDivider = getActivity().findViewById(
						getResources().getIdentifier("imageView1", "id", getActivity().getPackageName()));
				imgDivider.setVisibility(View.VISIBLE);
			}
		}

		return view;
	}

	/**
	 * Searches the top banks when their count is above zero and the other banks only when it is
	 * not, so other banks are ignored whenever top banks exist. Each match overwrites the last, so
	 * the last matching entry wins: top banks [A, "neft rtgs efms" with code X] give X.
	 */
	private void prepareListData() {

		if (pmiData != null) {
			if (pmiData.getBanks() != null && pmiData.getBanks().getNEFTRTGS() != null
					&& (pmiData.getBanks().getNEFTRTGS().getTopBanksCount() > 0
							|| pmiData.getBanks().getNEFTRTGS().getOtherBanksCount() > 0)) {
				NeftRtgsBanks neftrtgs = pmiData.getBanks().getNEFTRTGS();
				Log.d("In Neft", neftrtgs.toString());

				if (neftrtgs.getTopBanksCount() > 0) {
					for (int i = 0; i < neftrtgs.getTopBanks().size(); i++) {
						BankEntry bankEntryObj = neftrtgs.getTopBanks().get(i);
						if (bankEntryObj != null && bankEntryObj.getBankName() != null
								&& bankEntryObj.getBankName().equalsIgnoreCase(NEFT_RTGS)) {
							selected_bank_code = bankEntryObj.getBankCode();
						}
					}
				} else if (neftrtgs.getOtherBanksCount() > 0) {

					for (int i = 0; i < neftrtgs.getOtherBanks().size(); i++) {
						BankEntry bankEntryObj = neftrtgs.getOtherBanks().get(i);
						if (bankEntryObj != null && bankEntryObj.getBankName() != null
								&& bankEntryObj.getBankName().equalsIgnoreCase(NEFT_RTGS)) {
							selected_bank_code = bankEntryObj.getBankCode();
						}
					}
				}
			}
		}
	}

	/**
	 * A web view opens only for sub type NET with a non-empty ACS URL, using request code 2. Any
	 * exception on the way, such as a missing authentication or ACS block, shows
	 * ERROR_BELBEVEL_003.
	 */
	private void prepareWebviewData(PaymentMethodResponse paymentMethodResponse) {
		try {
			String acsSubType = null;

			// All ACS parameter maps are merged into one, and a key repeated across maps keeps its
			// last value. HashMap order makes the order of the posted fields unspecified.
			Map<String, String> tParam = new HashMap<String, String>();
			StringBuilder my_post_param = new StringBuilder();
			List<Map<String, String>> bankACSParam = new ArrayList<Map<String, String>>();

			acsSubType = paymentMethodResponse.getAuthentication().getSubType();
			if (acsSubType != null && acsSubType.equalsIgnoreCase("NET")) {

				String bankACSUrl = paymentMethodResponse.getACS().getBankAcsUrl();
				if (bankACSUrl != null && !bankACSUrl.equalsIgnoreCase("")) {

					Intent intent = new Intent(getActivity(), WebViewActivity.class);

					bankACSParam = paymentMethodResponse.getACS().getBankAcsParams();

					intent.putExtra("web_url", bankACSUrl);

					if (bankACSParam.size() > 0) {
						for (Map<String, String> param : bankACSParam) {

							for (java.util.Map.Entry<String, String> entry : param.entrySet()) {
								tParam.put(entry.getKey().toString(), entry.getValue().toString());
							}
						}

						for (String key : tParam.keySet()) {
							// Only values are URL-encoded as UTF-8, and every pair ends with '&'.
							// For example {a="1 2"} gives "a=1+2&", which is trimmed to "a=1+2"
							// below.
							my_post_param.append(
									key + "=" + URLEncoder.encode(tParam.get(key).toString(), "UTF-8") + "" + "&");
						}

						intent.putExtra("req_load_type", "posturl");
						String post_params = my_post_param.toString();
						// drop the trailing '&'
						intent.putExtra("req_load_type_param",
								post_params.substring(0, post_params.length() - 1));
					} else {
						// With no ACS parameters the checkout itself is passed along with an empty
						// POST body.
						intent.putExtra("req_load_type", "posturl");
						intent.putExtra("checkoutData", checkoutData);
						intent.putExtra("req_load_type_param", "");
					}

					// Started from the activity, so the result with request code 2 goes to the
					// activity's onActivityResult, not this fragment's.
					getActivity().startActivityForResult(intent, 2);

				} else {
					((PaymentActivity) getActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_004", "INVALID URL");
				}

			} else {
				Constant.showOutputLog(FRAGMENT_TAG, "subtype is not NET type=================>>>");
			}

		} catch (Exception e) {
			((PaymentActivity) getActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_003", "DEFAULT ERROR");
		}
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
	public void onClick(View v) {
		// The clicked view's id is compared with the id resolved by name, the same lookup used
		// when the button was found.
		if (v.getId() == getResources().getIdentifier("belbevel_upi_pay_btn", "id", getActivity().getPackageName())) {
			// The host receives an empty CardData before the request is sent.
			data = new CardData();
			dataPasser.cardDataFromFragment(data);

			networkCallWithBankCode(selected_bank_code);
		}
	}

	private void networkCallWithBankCode(String bankCode) {
		// A null or empty code logs and returns without a request or any message to the user.
		if (bankCode != null && !bankCode.isEmpty()) {
			Constant.showOutputLog(FRAGMENT_TAG, " ==>>  BankCode is : " + selected_bank_code);
			try {
				// When offline, no request is sent and an InternetStatusEvent(false) is posted for
				// subscribers.
				if (NetworkStateReceiver.isOnline(getActivity())) {
					try {
						if (checkoutData != null) {
							// These fields of the shared checkout are set before its merchant
							// payload is read and sent, and they stay set on later calls.
							checkoutData.setTransactionRequestType("T");
							checkoutData.setPaymentMethodType("N");
							checkoutData.setPaymentMethodToken(bankCode);

							request_payload = checkoutData.getMerchantRequestPayload();
							mServiceManager.callTRequest(request_payload, getActivity());
						}
					} catch (Exception e) {
						e.printStackTrace();
						((PaymentActivity) getActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_003", "DEFAULT ERROR");
					}
				} else {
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

	@Subscribe
	public void onEvent(TransactionResponseEvent tresponse) {
		// An empty error code counts as success. A null anywhere in the response, payment method,
		// error or code chain throws and is caught below as the default error, and a non-empty
		// code goes to the host's transactionError with its description.
		Constant.showOutputLog(FRAGMENT_TAG, "got T response");

		if (tresponse.getResponse() != null) {
			Constant.showOutputLog(FRAGMENT_TAG, tresponse.getResponse().toString());

			try {
				if (tresponse.getResponse().getPaymentMethod().getError().getCode().isEmpty()) {
					PaymentMethodResponse paymentMethodResponse = tresponse.getResponse().getPaymentMethod();
					if (paymentMethodResponse != null) {
						prepareWebviewData(paymentMethodResponse);
					} else {
						Constant.showOutputLog(FRAGMENT_TAG, "got NULL PaymentMethod value in T response");
					}
				} else {
					((PaymentActivity) getActivity()).transactionError(
							tresponse.getResponse().getPaymentMethod().getError().getCode(),
							tresponse.getResponse().getPaymentMethod().getError().getDesc());
				}
			} catch (Exception e) {
				e.printStackTrace();
				((PaymentActivity) getActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_003", "DEFAULT ERROR");
			}
		} else {
			Constant.showOutputLog(FRAGMENT_TAG, "Null T response");
		}
	}

	/**
	 * Transport-level failures surface as ERROR_BELBEVEL_100 with the event's description.
	 */
	@SuppressWarnings("unused")
	@Subscribe
	public void onEvent(TransactionErrorEvent transactionErrorEvent) {
		((PaymentActivity) getActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_100",
				transactionErrorEvent.getError().getDesc());
	}

}
