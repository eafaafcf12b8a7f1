/*
 * Carries one named OTP-screen step so it can be posted to the UI thread; run picks the fragment
 * call by comparing the action string, and does nothing once the fragment is detached.
 */
package in.dortarix.godel.util;

import in.dortarix.godel.ui.DortarixBrowserFragment;
import in.dortarix.godel.ui.OTPFragment;

/**
 * A step of the OTP screen run on the UI thread: ON_OTP_RECEIVED shows the OTP, ON_TIMER_FINISH shows the
 * retry options.
 */
public class DortarixRunnable implements Runnable {
    private final String action;
    private final OTPFragment otpFragment;
    private final DortarixBrowserFragment browserFragment;

    public DortarixRunnable(String action, OTPFragment otpFragment, DortarixBrowserFragment browserFragment) {
        this.action = action;
        this.otpFragment = otpFragment;
        this.browserFragment = browserFragment;
    }

    @Override
    public void run() {
        // A delayed post can run after the fragment has left its activity, so the step is dropped
        // then.
        if (!otpFragment.isAdded()) {
            return;
        }
        // Any action other than these two strings is ignored.
        if ("ON_OTP_RECEIVED".equals(action)) {
            otpFragment.onOtpPopulated();
        } else if ("ON_TIMER_FINISH".equals(action)) {
            DortarixLogger.logDebug("DortarixRunnable", "OTP not detected on " + browserFragment.getCurrentPage().getBank());
            otpFragment.showWaitMoreButton();
        }
    }
}
