/*
 * Bridge from page JavaScript: invoke arrives off the UI thread, so it posts the command to the UI
 * thread. There it is dispatched to the browser fragment, its OTP screen or its uber controller.
 * Arguments are JSON text where a command needs them.
 */
package in.dortarix.godel.ui;

import android.webkit.JavascriptInterface;

import in.dortarix.godel.core.Constants;
import in.dortarix.godel.ui.uber.UberController;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The bridge the bank pages call (as "Gatekeeper"): each command of Constants.AcsInterfaceConstants runs on
 * the UI thread.
 */
public class AcsInterface {
    private final DortarixBrowserFragment fragment;

    public AcsInterface(DortarixBrowserFragment fragment) {
        this.fragment = fragment;
    }

    @JavascriptInterface
    public void invoke(final String command, final String argument) {
        // The enum lookup runs inside the lambda, so an unknown command name throws
        // IllegalArgumentException on the UI thread, not back in the page's call.
        fragment.requireActivity().runOnUiThread(() -> run(Constants.AcsInterfaceConstants.valueOf(command), argument));
    }

    private void run(Constants.AcsInterfaceConstants command, String argument) {
        // Both are read once before the switch; otpFragment is null until the OTP screen is shown,
        // so its commands check for null first.
        OTPFragment otpFragment = fragment.getOtpFragment();
        UberController uber = fragment.getUberController();
        switch (command) {
            case SHOW_OTP_FRAGMENT:
                try {
                    // "bank" is required; "polling" defaults to false, so {"bank":"b"} shows the
                    // screen without polling.
                    JSONObject args = new JSONObject(argument);
                    fragment.showOtpFragment(args.getString("bank"), args.optBoolean("polling"));
                } catch (JSONException e) {
                    // Checked JSONException cannot leave the Runnable, so bad JSON or a missing
                    // bank is rethrown unchecked.
                    throw new IllegalArgumentException(argument, e);
                }
                break;
            case SHOW_RETRY_OPTIONS:
                if (otpFragment != null) otpFragment.showWaitMoreButton();
                break;
            case RESET_OTP_FRAGMENT_TO_WAITING_STATE:
                if (otpFragment != null) otpFragment.resetWaitingView();
                break;
            case REMOVE_FRAGMENT:
                fragment.removeOtpFragment(true);
                break;
            // The uber: CREATE_UBER {name, properties, data}; SHOW_UBER {tempMin, width, height, gravity, stickTo}
            // (each optional; width goes with height); SEND_DATA_TO_UBER's text goes to the uber page's GK.onData.
            case CREATE_UBER:
                JSONObject args = json(argument);
                // A missing name gives "", while a missing data gives null through the explicit
                // default.
                uber.showUber(args.optString("name"), args.optJSONObject("properties"), args.optString("data", null));
                break;
            case SHOW_UBER:
                JSONObject show = json(argument);
                // optInt defaults to 0, so {"width":300} with no height calls setDimensions(300,
                // 0).
                if (show.has("width")) uber.setDimensions(show.optInt("width"), show.optInt("height"));
                if (show.has("gravity")) uber.setGravity(show.optInt("gravity"));
                if (show.has("stickTo")) uber.setStickTo(show.optInt("stickTo"));
                uber.restoreUber(show.optBoolean("tempMin"));
                break;
            case DISMISS_UBER:
                uber.handleAction("dismiss");
                break;
            case DESTROY_UBER:
                uber.handleAction("destroy");
                break;
            case SEND_DATA_TO_UBER:
                if (uber.getWebView() != null) {
                    // JSONObject.quote turns the argument into a JavaScript string literal,
                    // escaping quotes and line breaks; the catch ignores errors such as a missing
                    // GK.
                    fragment.injectJavascript("try { GK.onData(" + JSONObject.quote(argument) + ") } catch(err) {}", uber.getWebView());
                }
                break;
            case CHANGE_UBER_VISIBILITY:
                // Closes the current uber when it shows, else opens it again.
                if (uber.getUber() != null && uber.isUberShowing(uber.getUber().getType().getValue())) {
                    uber.dismissUber();
                } else {
                    uber.restoreUber(false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * A null argument parses as {}, so every optional field takes its default.
     */
    private static JSONObject json(String argument) {
        try {
            return new JSONObject(argument == null ? "{}" : argument);
        } catch (JSONException e) {
            throw new IllegalArgumentException(argument, e);
        }
    }
}
