/*
 * Connects a Flutter method channel to payment operations by dispatching four method names, each
 * of which reads a HashMap of arguments containing apiKey. makePayment stores the Result in
 * pendingResult and starts RazorpayActivity with request code 56908. onActivityResult later
 * answers that stored Result with a success or failure map and then clears it. The UPI-app list,
 * the VPA check and the card check answer their own Result directly, from callbacks or from return
 * values. The activity field, set by onAttachedToActivity or setActivity, must be set before any
 * call arrives.
 */
package com.obledex.pods.razorpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.obledex.pods.PodPlugin;
import com.obledex.pods.utils.DeviceInfo;
import com.razorpay.a1;
import com.razorpay.i_2;
import com.razorpay.q0;
import com.razorpay.s;
import com.razorpay.y0;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RazorpayPlugin implements PodPlugin,
		MethodChannel.MethodCallHandler, PluginRegistry.ActivityResultListener {

	/**
	 * Only one payment call is tracked, so a newer makePayment replaces the stored Result.
	 */
	private MethodChannel.Result pendingResult;

	private String logTag = "RAZORPAY";
	/**
	 * The same value is used in launchCheckout and onActivityResult, so results from other
	 * activities are ignored.
	 */
	private final int requestCode = 56908;
	private final DeviceInfo pluginHelper = new DeviceInfo();
	private Activity activity;

	@Override
	public void onAttachedToActivity(ActivityPluginBinding binding) {
		this.activity = binding.getActivity();
		// This registration routes the payment screen's result back to onActivityResult.
		binding.addActivityResultListener(this);

	}

	@Override
	public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {

	}

	@Override
	public void onActivityDetached(Activity activity) {

	}

	@Override
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onDetachedFromActivity() {

	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == this.requestCode) {
			// RazorpayActivity finishes with result code 1 when the payment data is attached
			if (resultCode == 1) {
				// On this path the extra is the HashMap built by finishWithData, so the cast
				// holds.
				@SuppressWarnings("unchecked") Map<String, Object> paymentResult = (Map<String, Object>) data.getSerializableExtra(
						"paymentResultData"
				);

				sendSuccess(paymentResult);
			} else {
				// Any other code, including cancellations and back presses, only logs the extras.
				// The activity's message never reaches Dart.
				if (data != null) {
					Bundle extras = data.getExtras();

					if (extras != null) {
						for (String key : extras.keySet()) {
							String val = extras.get(key) != null ? extras.get(key).toString() : "NULL";
							Log.e(logTag, key + " : " + val);
						}
					}
				}

				sendFailure(null);
			}
		}

		// Returns false even for its own request code, so other listeners still see the result.
		return false;
	}

	/**
	 * Example: {paymentId, signature, orderId, status} becomes {status: success, data: that map}.
	 * Clearing pendingResult stops a second reply on the same Result.
	 */
	private void sendSuccess(Map<String, Object> data) {
		Map<String, Object> output = new HashMap<>();
		output.put("status", "success");
		output.put("data", data);

		if (null != this.pendingResult) {
			this.pendingResult.success(output);
		}

		this.pendingResult = null;
	}

	/**
	 * The reply is always {status: failed, data: Payment failed}, sent through success rather than
	 * error, so the Dart side must tell outcomes apart by status.
	 */
	private void sendFailure(String message) {
		Map<String, String> output = new HashMap<>();
		output.put("status", "failed");
		output.put("data", "Payment failed");

		if (null != this.pendingResult) {
			this.pendingResult.success(output);
		}

		this.pendingResult = null;
	}

	private void launchCheckout(HashMap<String, Object> arguments, MethodChannel.Result result) {
		pendingResult = result;

		Intent intent = new Intent(activity, RazorpayActivity.class);
		intent.putExtra("arguments", arguments);
		activity.startActivityForResult(intent, requestCode);
	}

	private void getUpiMethods(HashMap<String, Object> arguments, MethodChannel.Result result) {

		final String apiKey = (String) arguments.get("apiKey");

		final q0 checkout = new q0(activity, apiKey);




		Log.d("RazorpayPlugin: ", "getUPIMethods-----");

		// The y0 callback maps each entry of the list it receives to packageName, appName and
		// appIcon.
		s.j(activity, new y0() {
			@Override
			public void a(List<i_2> upiApps) {
				HashMap<String, Object> res = new HashMap<>();
				try {
					List<HashMap<String, Object>> list = new ArrayList<>();
					for (i_2 upiApp : upiApps) {
						Log.d("RazorpayPlugin: ", "getUPIMethods-----"+ upiApp.a());
						final String encodedImage = upiApp.b();
						// Keeps the text after the first comma. Example:
						// "data:image/png;base64,AAA" gives "AAA". With no comma, indexOf returns
						// -1 and the whole string is kept.
						final String image = encodedImage.substring(encodedImage.indexOf(",") + 1);
						final HashMap<String, Object> item = new HashMap<>();
						item.put("packageName", upiApp.c());
						item.put("appName", upiApp.a());
						item.put("appIcon", image);

						Log.d("RazorpayPlugin: ", "addthing this-----"+ upiApp.a());

						list.add(item);
					}

					res.put("response",list);
					result.success(res);
				} catch (Throwable th) {
					Log.e("Razorpay_fetch_UPIAPP", "error: \"" + th + "\"");
					result.error("RAZORPAY_002", String.valueOf(th), null);
				}
			}
		});

	}

	private void validateVpa(HashMap<String, Object> arguments, MethodChannel.Result result) {
		final String apiKey = (String) arguments.get("apiKey");
		final String vpa = (String) arguments.get("vpa");

		q0 checkout = new q0(activity, apiKey);
		// Both callbacks answer the Result: b passes its boolean through, and a answers false.
		checkout.u(vpa, new a1() {
			@Override
			public void b(boolean isValidVpa) {
				result.success(isValidVpa);
			}

			@Override
			public void a() {
				result.success(false);
			}
		});
	}

	private void validateCard(HashMap<String, Object> arguments, MethodChannel.Result result) {
		final String apiKey = (String) arguments.get("apiKey");
		final String cardNumber = (String) arguments.get("cardNumber");

		q0 checkout = new q0(activity, apiKey);
		// Answered synchronously from the boolean that checkout.t returns.
		boolean isValidCard = checkout.t(cardNumber);

		result.success(isValidCard);
	}

	@Override
	public void register(BinaryMessenger binding, Context context) {
		// The Dart side must use this exact channel name.
		final MethodChannel channel = new MethodChannel(binding, "com.obledex.pods/razorpay/data");
		channel.setMethodCallHandler(this);
	}

	@Override
	public void onMethodCall(MethodCall call, MethodChannel.Result result) {
		// The arguments are cast without a check, and each handler reads keys such as apiKey from
		// this map.
		final HashMap<String, Object> args = (HashMap<String, Object>) call.arguments();

		switch (call.method) {
			case "makePayment":
				launchCheckout(args, result);
				break;
			case "getUPIMethods":
				getUpiMethods(args, result);
				break;
			case "isCardValid":
				validateCard(args, result);
				break;
			case "isValidVPA":
				validateVpa(args, result);
				break;
			default:
				// Any unknown method name is answered with error RAZORPAY_001.
				result.error("RAZORPAY_001", "Implementation not found!", null);
		}
	}
}
