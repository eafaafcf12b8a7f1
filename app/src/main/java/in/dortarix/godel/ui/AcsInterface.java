package in.dortarix.godel.ui;

import android.webkit.JavascriptInterface;

import in.dortarix.godel.core.Constants;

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
        fragment.requireActivity().runOnUiThread(() -> run(Constants.AcsInterfaceConstants.valueOf(command), argument));
    }

    private void run(Constants.AcsInterfaceConstants command, String argument) {
        OTPFragment otpFragment = fragment.getOtpFragment();
        switch (command) {
            case SHOW_OTP_FRAGMENT:
                try {
                    JSONObject args = new JSONObject(argument);
                    fragment.showOtpFragment(args.getString("bank"), args.optBoolean("polling"));
                } catch (JSONException e) {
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
                fragment.b(true);
                break;
            default:
                break;
        }
    }
}
