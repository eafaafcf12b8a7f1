/*
 * Runs the OTP step inside a parent DortarixBrowserFragment: it shows a waiting screen, looks for
 * an OTP SMS, displays the code it finds, and then either auto-submits after a countdown or lets
 * the user approve it by hand. It checks for an SMS once in onViewCreated and, when the static
 * polling flag is set, again on a background Timer. Each found SMS goes through handleSms, which
 * stores the OTP and posts an ON_OTP_RECEIVED runnable to the UI thread. Two CountDownTimers run
 * the screen: otpTimer counts down the wait and then posts ON_TIMER_FINISH, and countdownTimer
 * counts down to auto-submission. onAttach must run before onCreateView, because browserFragment,
 * webViewClient and store are set there and used by every later step.
 */
package in.dortarix.godel.ui;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import in.dortarix.godel.R;
import in.dortarix.godel.analytics.Event;
import in.dortarix.godel.analytics.GodelTracker;
import in.dortarix.godel.browser.DortarixWebViewClient;
import in.dortarix.godel.core.Constants;
import in.dortarix.godel.core.OtpSms;
import in.dortarix.godel.core.WebLabService;
import in.dortarix.godel.util.FragmentConfig;
import in.dortarix.godel.util.DortarixLogger;
import in.dortarix.godel.util.DortarixRunnable;
import in.dortarix.godel.util.KeyValueStore;
import in.dortarix.godel.util.OtpUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as the click listener for the manual-entry link, the regenerate, wait-more and approve
 * buttons, and as the long-click listener for the stop-auto-submit button.
 */
public class OTPFragment extends GodelFragment implements View.OnClickListener, View.OnLongClickListener {
    private static final String TAG = OTPFragment.class.getName();
    /**
     * Length in milliseconds of every height animation this fragment asks browserFragment to run.
     */
    private final int animationDuration = 550;

    /**
     * Read in onViewCreated to decide whether to start the polling Timer, and reset to false in
     * onDestroy. Because it is static, its value is shared by every instance.
     */
    public static boolean polling = false;
    /**
     * The timing values below are static defaults in milliseconds that applyConfig overwrites from
     * config. A value loaded by one instance therefore remains in place for later instances.
     */
    private static int otpDelay = 10000;
    /**
     * Delay after the wait timer starts before the countdown text and the manual-entry link
     * appear.
     */
    private static int otpCounterDelay = 10000;
    private static int autoSubmitTime = 5000;
    private static int waitMoreTime = 30000;
    /**
     * 365 days in milliseconds (365 × 86,400,000 = 31,536,000,000). It is the freshness window for
     * the stored otp_auto_submit flag.
     */
    private static long autoSubmitOtpLife = 31536000000L;
    /**
     * Default for sms_back_read_session_time, which is how far before session start SMS reading
     * may reach.
     */
    private static long smsBackReadSessionTime = 0;
    /**
     * Upper limit on how far back from the current time SMS are read: 90,000 ms.
     */
    private static long readSmsWindow = 90000;
    /**
     * Set to an empty string in onAttach and to null in onDestroy.
     */
    public static String currentOtp = null;
    /**
     * The OTP taken from the last handled SMS. It is shown, submitted, and checked in
     * onViewCreated, where the wait timer starts only while it is still null.
     */
    public String otp;
    public Button approveButton;
    public Button regenerateButton;
    public Button waitMoreButton;
    public boolean resendEnabled = true;
    public DortarixBrowserFragment browserFragment;
    public DortarixWebViewClient webViewClient;
    private Button stopAutoSubmitButton;
    /**
     * Polling timer created by startPolling and stopped by cancelPolling, on approval and in
     * onDestroy.
     */
    private Timer pollingTimer;
    private TextView waitingMessageView;
    private TextView receivedMessageView;

    private TextView otpValueView;
    private TextView submitCounterView;
    private TextView messageView;
    private TextView counterView;
    /**
     * Set when startOtpTimer runs while the browser is paused, so that onResume starts the timer
     * later.
     */
    private boolean pendingResume = false;
    private TextView doNotCloseTextView;
    private TextView enterManuallyView;

    private View rootView;

    private OtpSms lastSms = new OtpSms();
    /**
     * The SMS whose OTP was last put on screen. Both finders skip any SMS carrying the same OTP,
     * and resetWaitingView clears this field so that OTP can be accepted again.
     */
    private OtpSms previousSms = null;
    private CountDownTimer otpTimer;
    private CountDownTimer countdownTimer;
    /**
     * Starts as true. onCreateView replaces it with the auto_submit_otp_enabled flag when a
     * WebLabService instance exists.
     */
    private boolean autoSubmitEnabled = true;
    /**
     * Created in onAttach. It holds the timed otp_auto_submit flag and the cancel_auto_submit
     * counter across sessions.
     */
    private KeyValueStore store;
    private Long readStartTime;
    private String[] waitMessages;
    /**
     * The SMS being handled. It is marked used when the user approves and recorded as previousSms
     * once it is populated.
     */
    private OtpSms receivedSms;

    /**
     * Each value is looked up with its current value as the default, so a missing key leaves the
     * value unchanged. A non-numeric value makes parseInt or parseLong throw
     * NumberFormatException. The text views must already be found, which onCreateView does before
     * calling this method.
     */
    private void applyConfig() {
        otpDelay = Integer.parseInt(FragmentConfig.get("otp_delay", String.valueOf(otpDelay)));
        otpCounterDelay = Integer.parseInt(FragmentConfig.get("otp_counter_delay", String.valueOf(otpCounterDelay)));
        autoSubmitTime = Integer.parseInt(FragmentConfig.get("otp_auto_submit_time", String.valueOf(autoSubmitTime)));
        waitMoreTime = Integer.parseInt(FragmentConfig.get("otp_wait_more_time", String.valueOf(waitMoreTime)));
        autoSubmitOtpLife = Long.parseLong(FragmentConfig.get("auto_submit_otp_life",
                String.valueOf(autoSubmitOtpLife)));
        doNotCloseTextView.setText(FragmentConfig.get("otp_do_not_close", doNotCloseTextView.getText().toString()));
        waitingMessageView.setText(FragmentConfig.get("otp_heading_text", waitingMessageView.getText().toString()));
        messageView.setText(FragmentConfig.get("otp_sub_message", messageView.getText().toString()));
        // Unlike the other texts, this one falls back to a fixed underlined HTML default, not to
        // the layout text.
        enterManuallyView.setText(Html.fromHtml(FragmentConfig.get("otp_enter_manually", "<u>Enter Manually</u>")));
        receivedMessageView.setText(FragmentConfig.get("otp_received_message", receivedMessageView.getText().toString()));
    }

    /**
     * Spins the wait image one full turn every 2100 ms around its own center, repeating without
     * end. The linear interpolator keeps the speed steady.
     */
    private void startWaitAnimation() {
        ImageView animationImage = rootView.findViewById(R.id.wait_animation);
        RotateAnimation animation = new RotateAnimation(0.0f, 360.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);
        animation.setDuration(2100);
        animationImage.startAnimation(animation);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Switches the whole root view to a software layer on API 11 and later.
            rootView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * Fills three slots from config keys otp_text_0 to otp_text_2. Any missing key falls back to
     * the entry at the same index in the otpWaitMessages resource array, so that array needs at
     * least three entries.
     */
    private void loadWaitMessages() {
        waitMessages = new String[3];
        for(int i = 0; i < 3 ; i++) {
            String msg = FragmentConfig.get("otp_text_" + i);

            if(msg != null) {
                waitMessages[i] = msg;
            } else {
                waitMessages[i] = getHostActivity().getResources().getStringArray(R.array.otpWaitMessages)[i];
            }
        }
    }

    private void notifyTimerFinish() {
        if (getHostActivity() != null) {
            // Checks this fragment's host activity but posts through browserFragment's host
            // activity. The runnable is tagged ON_TIMER_FINISH.
            browserFragment.getHostActivity().runOnUiThread(new DortarixRunnable("ON_TIMER_FINISH", this, browserFragment));
        }
    }

    /**
     * Shows the waiting layout again in place of the after-timer layout. It does nothing before
     * the view exists.
     */
    private void showWaitingLayout(){
        if(rootView != null) {
            View otpWaitingView = rootView.findViewById(R.id.otp_waiting_layout);
            View afterTimerView = rootView.findViewById(R.id.after_timer_layout);

            otpWaitingView.setVisibility(View.VISIBLE);
            afterTimerView.setVisibility(View.GONE);
        }
    }

    // Auto submit counts as cancelled once the user stopped it three times
    private boolean isAutoSubmitCancelled() {
        // Both conditions must hold: the otp_auto_submit flag must be newer than
        // autoSubmitOtpLife, and the counter must be at least 3. Once the flag goes stale,
        // getIfFresh returns null and auto-submit is allowed again, even with a high counter.
        return (store != null && store.getIfFresh("otp_auto_submit", autoSubmitOtpLife) != null)
                && store.getInt("cancel_auto_submit", 0) >= 3;
    }

    /**
     * Returns the screen to its initial waiting state and restarts the wait countdown. It does
     * nothing while rootView is null.
     */
    public void resetWaitingView() {
        if(rootView != null) {
            otpValueView.setText("");
            // Clearing this lets the finders return an SMS with the same OTP again.
            previousSms = null;
            View otpWaitingView = rootView.findViewById(R.id.otp_waiting_layout);
            View otpView = rootView.findViewById(R.id.otp_layout);
            View afterTimerView = rootView.findViewById(R.id.after_timer_layout);

            otpWaitingView.setVisibility(View.VISIBLE);
            otpView.setVisibility(View.GONE);
            afterTimerView.setVisibility(View.GONE);
            enterManuallyView.setVisibility(View.GONE);
            counterView.setVisibility(View.GONE);
            messageView.setVisibility(View.VISIBLE);
            waitingMessageView.setVisibility(View.VISIBLE);
            // The timer ticks animate these two views to zero height, so their heights go back to
            // WRAP_CONTENT before they are shown again.
            ViewGroup.LayoutParams params = messageView.getLayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            messageView.setLayoutParams(params);
            params = waitingMessageView.getLayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            waitingMessageView.setLayoutParams(params);
            if (!autoSubmitEnabled || isAutoSubmitCancelled()) {
                messageView.setText(FragmentConfig.get("otp_do_not_minimize", "Note: Please do not minimize app"));
            }
            // Cancelling first stops an old otpTimer or countdownTimer from running alongside the
            // new one.
            cancelTimers();
            startOtpTimer(browserFragment.getOtpWaitTime());
            // Asks the parent for the OTP layout only when an empty_view exists and is hidden.
            if (rootView.findViewById(R.id.empty_view) != null) {
                if (rootView.findViewById(R.id.empty_view).getVisibility() == View.GONE) {
                    browserFragment.requestOtpLayout();
                }
            }
            startWaitAnimation();
        }
    }

    public String getOtp(){
        return otp;
    }

    public boolean isResendEnabled(){
        return resendEnabled;
    }

    /**
     * The manual path. It hides the submit countdown and the stop button, and shows an enabled
     * approve button.
     */
    public void showOtpEntry() {
        submitCounterView.setVisibility(View.GONE);
        receivedMessageView.setVisibility(View.VISIBLE);
        // cancelAutoSubmit may have animated this height, so it goes back to WRAP_CONTENT.
        receivedMessageView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        stopAutoSubmitButton.setVisibility(View.GONE);
        approveButton.setVisibility(View.VISIBLE);
        approveButton.setEnabled(true);
        messageView.setText(FragmentConfig.get("otp_do_not_minimize", "Note: Please do not minimize app"));
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        if (this.webViewClient != null) {
            // Reports the simple class name, "OTPFragment", to the web view client.
            this.webViewClient.setCurrentFragment(getClass().getSimpleName());
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The parent must be a DortarixBrowserFragment. Any other parent makes this cast throw
        // ClassCastException.
        browserFragment = (DortarixBrowserFragment) getParentFragment();
        webViewClient = browserFragment.getWebViewClient();
        store = new KeyValueStore(browserFragment.getHostActivity());
        currentOtp = "";
    }

    /**
     * The wait-more branch shows the waiting layout before handing off, so the user sees the wait
     * resume at once.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.otp_enter_manually) {
            browserFragment.handleRetryOption(Constants.RetryOptionType.ENTER_MANUALLY);
        } else if (id == R.id.Regenerate_otp) {
            browserFragment.handleRetryOption(Constants.RetryOptionType.REGENERATE_OTP);
        } else if (id == R.id.wait_30s) {
            showWaitingLayout();
            browserFragment.handleRetryOption(Constants.RetryOptionType.WAIT_MORE);
        } else if (id == R.id.otp_approve_button) {
            // Polling stops first, so a later SMS cannot replace the OTP while it is being
            // submitted.
            cancelPolling();
            approveButton.setText("Processing...");
            // Disabling the button blocks a second submission from repeated taps.
            approveButton.setEnabled(false);
            submitOtp(otp, "manual");

            // The SMS is marked used after the submission is sent.
            new OtpUtil(browserFragment.getHostActivity()).markUsed(receivedSms);
            Event logEvent = new Event().setCategory(Event.Category.UI)
                    .setAction(Event.Action.CLICK).setLabel("approve_otp").setValue("otp_fragment");
            GodelTracker.getInstance().trackEvent(logEvent);
            browserFragment.requestOtpLayout();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        // Only a NullPointerException is caught, for example from a missing view id. The method
        // then returns null, so the fragment has no view.
        try {
            rootView = inflater.inflate(R.layout.dortarix_otp_fragment, viewGroup, false);
            approveButton = rootView.findViewById(R.id.otp_approve_button);
            regenerateButton = rootView.findViewById(R.id.Regenerate_otp);
            waitMoreButton = rootView.findViewById(R.id.wait_30s);
            stopAutoSubmitButton = rootView.findViewById(R.id.stop_auto_submit_button);
            submitCounterView = rootView.findViewById(R.id.submit_otp_counter);

            // The config value defaults to smsBackReadSessionTime, which is 0, meaning no reach
            // before session start.
            browserFragment.setSmsBackReadTime(Long.parseLong(FragmentConfig.get("sms_back_read_session_time",
                    String.valueOf(smsBackReadSessionTime))));
            // The read start is the later of getSessionStartTime() - getSmsBackReadTime() and now minus readSmsWindow, so reads
            // never reach back more than readSmsWindow. With now = 1,000,000 and a window of
            // 90,000, the floor is 910,000; a difference of 950,000 is kept, while 900,000 is
            // raised to 910,000.
            if (browserFragment.getSessionStartTime() - browserFragment.getSmsBackReadTime() > System.currentTimeMillis() - readSmsWindow) {
                DortarixLogger.logKeyValue(TAG, "read_sms_from_session_start_time: ", "true");
                readStartTime = browserFragment.getSessionStartTime() - browserFragment.getSmsBackReadTime();
            } else {
                DortarixLogger.logKeyValue(TAG, "read_sms_from_session_start_time: ", "false");
                readStartTime = System.currentTimeMillis() - readSmsWindow;
            }

            // This only moves getSmsReadFrom() forward. An already later value is never pulled back to
            // readStartTime.
            if(browserFragment.getSmsReadFrom() < readStartTime) {
                browserFragment.setSmsReadFrom(readStartTime);
            }

            waitingMessageView = rootView.findViewById(R.id.otp_waiting_message);
            receivedMessageView = rootView.findViewById(R.id.otp_received_message);
            otpValueView = rootView.findViewById(R.id.otp_value);
            doNotCloseTextView = rootView.findViewById(R.id.do_not_close_text);
            messageView = rootView.findViewById(R.id.otp_message);
            counterView = rootView.findViewById(R.id.otp_counter);

            enterManuallyView = rootView.findViewById(R.id.otp_enter_manually);
            startWaitAnimation();
            // Approve stays disabled until an OTP is shown and the manual path enables it.
            approveButton.setEnabled(false);
            enterManuallyView.setOnClickListener(this);
            regenerateButton.setOnClickListener(this);
            waitMoreButton.setOnClickListener(this);
            // Stopping auto-submit needs a long press; a plain tap on this button does nothing
            // here.
            stopAutoSubmitButton.setOnLongClickListener(this);
            approveButton.setOnClickListener(this);
            // Must follow the findViewById calls above, because applyConfig writes to those text
            // views.
            applyConfig();

            // Two independent checks each switch the sub-message to the do-not-minimize note: the
            // user's stored cancellations and the remote flag below.
            if (isAutoSubmitCancelled()) {
                messageView.setText(FragmentConfig.get("otp_do_not_minimize", "Note: Please do not minimize app"));
            }
            // The assignment sits inside the condition, so autoSubmitEnabled changes only when a
            // WebLabService instance exists.
            if (WebLabService.getInstance() != null && !(autoSubmitEnabled = WebLabService.getInstance().isEnabled("auto_submit_otp_enabled"))) {
                messageView.setText(FragmentConfig.get("otp_do_not_minimize", "Note: Please do not minimize app"));
            }
            loadWaitMessages();
            return rootView;
        } catch (NullPointerException npe) {
            return null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both countdowns and the polling Timer are stopped so none of them calls back into a
        // destroyed fragment.
        cancelTimers();
        cancelPolling();
        // Static state is reset so a later instance starts without polling unless the flag is set
        // again.
        polling = false;
        currentOtp = null;
    }

    @Override
    public boolean onLongClick(View view) {
        if (view.getId() == R.id.stop_auto_submit_button) {
            cancelAutoSubmit();
            // Returning true consumes only the stop button's long press. Any other view returns
            // false.
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts a timer that startOtpTimer created while the browser was paused. The flag is
        // cleared either way.
        if (pendingResume) {
            if (otpTimer != null) {
                otpTimer.start();
            }
        }
        pendingResume = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        browserFragment.onOtpViewShown(view);
        browserFragment.setOtpViewClickable(view);

        // Runs after onCreateView has moved getSmsReadFrom() forward, so only messages after that
        // time are considered.
        OtpSms existingSms = findExistingSms(browserFragment.getSmsReadFrom());

        // An SMS from the device read takes priority. The session list is used only when that read
        // finds nothing, although both lookups always run.
        OtpSms ghostSms = findGhostSms(browserFragment.getSmsReadFrom());

        if(existingSms == null) {
            existingSms = ghostSms;
        }

        if(polling) {
            Event event = new Event().setCategory(Event.Category.GODEL).setAction(Event.Action.FALLBACK)
                    .setLabel("polling_start").setValue("Polling Started");
            GodelTracker.getInstance().trackEvent(event);
            startPolling();
        }

        // The wait countdown starts only when no OTP is held yet.
        if (otp == null) {
            startOtpTimer(browserFragment.getOtpWaitTime());
        }

        if(existingSms != null) {
            try{
                // Exceptions are logged so a bad SMS cannot stop the view from being created.
                handleSms(existingSms);
            } catch(Exception e) {
                DortarixLogger.logException(TAG, "Exception while handling onOtpReceive - ", e);
            }
        }
    }

    public int getWaitMoreTime() {
        return waitMoreTime;
    }

    /**
     * Fields are nulled after cancelling, so calling this twice is harmless and each start creates
     * a fresh timer.
     */
    public void cancelTimers() {
        if (otpTimer != null) {
            DortarixLogger.logDebug(TAG, "Cancelling timer " + otpTimer);
            otpTimer.cancel();
            otpTimer = null;
        }
        if (countdownTimer != null) {
            DortarixLogger.logDebug(TAG, "Cancelling time " + countdownTimer);
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    public void cancelPolling() {
        if (pollingTimer != null) {
            pollingTimer.cancel();
        }
    }

    /**
     * The two config keys are read first; the parent's values are applied over them below.
     */
    public void startPolling() {
        String timeInterval = FragmentConfig.get("sms_polling_interval");
        String startTime = FragmentConfig.get("sms_polling_start_time");
        // getPollingInterval() and getPollingStartTime() take precedence over the config keys. If parsing fails, the values set
        // before the failure are kept and the rest stay at their defaults.
        int interval = 10000, start = 0;
        try {
            if(browserFragment.getPollingInterval() != null) {
                interval = browserFragment.getPollingInterval();
            } else if(timeInterval != null) {
                interval = Integer.parseInt(timeInterval);
            }

            if(browserFragment.getPollingStartTime() != null) {
                start = browserFragment.getPollingStartTime();
            } else if(startTime != null) {
                start = Integer.parseInt(startTime);
            }
        } catch(NumberFormatException nfe) {
            DortarixLogger.logException(TAG, "Corrupt Polling values ", nfe);
        }

        // scheduleAtFixedRate needs interval > 0 and start >= 0, or it throws
        // IllegalArgumentException. With the defaults (10,000 and 0), the first check runs at once
        // and then every 10 s.
        pollingTimer = new Timer();
        pollingTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // This runs on the Timer's background thread. handleSms posts the UI work through
                // runOnUiThread.
                OtpSms freshSms = findExistingSms(browserFragment.getSmsReadFrom());
                if(freshSms != null) {
                    try{
                        handleSms(freshSms);
                    } catch(Exception e) {
                        DortarixLogger.logException(TAG, "Exception while handling onOtpReceive - ", e);
                    }
                }

                // After each poll, the read floor moves up to the current time minus
                // readSmsWindow. Older messages then drop out, but a later floor set elsewhere is
                // kept.
                readStartTime = System.currentTimeMillis() - readSmsWindow;
                if (browserFragment.getSmsReadFrom() < readStartTime) {
                    browserFragment.setSmsReadFrom(readStartTime);
                }
            }
        }, start, interval);
    }

    /**
     * Replaces the waiting layout with the after-timer choices. It does nothing before the view
     * exists.
     */
    public void showWaitMoreButton() {
        if (rootView != null) {
            View otpWaitingView = rootView.findViewById(R.id.otp_waiting_layout);
            View afterTimerView = rootView.findViewById(R.id.after_timer_layout);
            otpWaitingView.setVisibility(View.GONE);
            afterTimerView.setVisibility(View.VISIBLE);
            // Integer division gives whole seconds: 30,000 becomes "Wait for 30s more", and 45,500
            // becomes 45.
            Spanned text = formatSpanned("otp_wait_more_button", "Wait for %ss more", waitMoreTime/1000);
            if(text != null) {
                waitMoreButton.setText(text);
            }

            // Regenerate is only ever enabled here, never disabled.
            if (browserFragment.isRegenerateAllowed()) {
                regenerateButton.setEnabled(true);
            }
        }
    }

    public void onOtpPopulated() {
        // Skips the update when the view is missing or the shown text already equals otp, so the
        // same code is not populated twice.
        if ((rootView != null) && !otpValueView.getText().equals(otp)) {
            View otpWaitingView = rootView.findViewById(R.id.otp_waiting_layout);
            View otpView = rootView.findViewById(R.id.otp_layout);
            View afterTimerView = rootView.findViewById(R.id.after_timer_layout);
            afterTimerView.setVisibility(View.GONE);
            enterManuallyView.setVisibility(View.GONE);
            messageView.setVisibility(View.GONE);
            otpWaitingView.setVisibility(View.GONE);
            otpView.setVisibility(View.VISIBLE);
            otpValueView.setText(otp);
            if(WebLabService.getInstance() != null && WebLabService.getInstance().isEnabled("hide_press_and_hold_button")) {
                DortarixLogger.logKeyValue(TAG, "is_stop_auto_submit_button_visible", "false");
                stopAutoSubmitButton.setVisibility(View.GONE);
            } else {
                DortarixLogger.logKeyValue(TAG, "is_stop_auto_submit_button_visible", "true");
            }
            Event event = new Event().setCategory(Event.Category.GODEL).setAction(Event.Action.ASYNC).setLabel("otp_populated");
            GodelTracker.getInstance().trackEvent(event);

            // Recording this SMS makes both finders skip its OTP from now on.
            previousSms = receivedSms;
            if (rootView.findViewById(R.id.empty_view) != null) {
                if (rootView.findViewById(R.id.empty_view).getVisibility() == View.GONE) {
                    browserFragment.requestOtpLayout();
                }
            }

            // If the OTP fragment is hidden when the code arrives, it is brought back to full
            // size.
            if(browserFragment.getOtpFragment() != null && !browserFragment.getOtpFragment().isVisible()) {
                DortarixLogger.logDebug(TAG, "OTP received, maximizing OTP Fragment again");
                browserFragment.maximizeOtpFragment();
            }

            browserFragment.setPageState("acs");
            // The OTP has arrived, so the wait countdown is no longer needed.
            cancelTimers();

            // The first OTP in a freshness window writes the timed flag and resets the counter.
            // Three cancels are then counted within each window, which is 365 days by default.
            if ((store != null) && store.getIfFresh("otp_auto_submit", autoSubmitOtpLife) == null) {
                store.putTimedBoolean("otp_auto_submit", true);
                store.putInt("cancel_auto_submit", 0);
            }

            // Setting autoSubmitTime to 0 or less in config, a false isAutoSubmitAllowed(), or the
            // auto_submit_otp_enabled flag turning it off all fall through to manual entry.
            if (autoSubmitEnabled && autoSubmitTime > 0 && browserFragment.isAutoSubmitAllowed()) {
                // Below three cancels, auto-submit starts a countdown of autoSubmitTime with delay
                // 0, so every tick shows. With 5,000 ms, onFinish submits with type "auto" after
                // about 5 s.
                if(store.getInt("cancel_auto_submit", 0) < 3) {
                    DortarixLogger.logKeyValue(TAG, "is_auto_submitting_otp", "true");
                    browserFragment.setCountdownState(Constants.CountdownTimerFragment.WAITING_5_SECONDS);
                    startCountdown(autoSubmitTime, 0, Constants.CountdownTimerFragment.WAITING_5_SECONDS);
                } else {
                    DortarixLogger.logKeyValue(TAG, "is_auto_submitting_otp", "false");
                    showOtpEntry();
                }
            } else {
                DortarixLogger.logKeyValue(TAG, "is_auto_submitting_otp", "false");
                showOtpEntry();
            }
        } else {
            // Logs why the OTP was not populated: either there is no view, or the same OTP is
            // already shown.
            GodelTracker.getInstance().trackMessage("not populating otp", "view == null? " +
                    (rootView == null) + " Otp Text == otp?" + otpValueView.getText().equals(otp));
        }
    }

    /**
     * This scans getSessionSms() from the last index backwards and returns the first entry after readTime
     * whose bank matches and whose OTP differs from previousSms. It returns null when there is no
     * browserFragment or no bank.
     */
    private OtpSms findGhostSms(Long readTime) {
        if(browserFragment != null) {
            String bank = browserFragment.getCurrentPage().getBank();

            if(bank != null){
                for(int i = browserFragment.getSessionSms().size() - 1 ; i >= 0; i--) {
                    OtpSms sms = browserFragment.getSessionSms().get(i);

                    // Only messages received strictly after readTime count. readTime is unboxed
                    // here, so a null value would throw.
                    if((sms != null) && (readTime < (sms).getReceivedTime().getTime())) {
                        if(((previousSms == null) || (!previousSms.getOtp().equals(sms.getOtp()))) && sms.getBank().equals(bank)) {
                            DortarixLogger.logDebug(TAG, "Found ghostSms");
                            Event event = new Event().setCategory(Event.Category.GODEL).setAction(Event.Action.INFO).setLabel("Found ghostOtpSms");
                            GodelTracker.getInstance().trackEvent(event);
                            return sms;
                        }
                    }
                }
            }
        }

        return null;
    }
    public void cancelAutoSubmit() {
        DortarixLogger.logInfo(TAG, "cancelling_auto_submit_otp");
        // The counter goes up on every call, including calls from a countdown tick when isAutoSubmitAllowed() turns
        // false.
        store.putInt("cancel_auto_submit", store.getInt("cancel_auto_submit", 0) + 1);
        // Acts only while the received message is still hidden, that is, during the auto-submit
        // countdown. Later calls only raise the counter.
        if (receivedMessageView.getVisibility() == View.GONE) {
            cancelTimers();

            browserFragment.showView(receivedMessageView);
            // Swaps the views: the received message grows to the submit counter's height while the
            // counter shrinks to zero.
            browserFragment.animateView(receivedMessageView, animationDuration, receivedMessageView.getHeight(), submitCounterView.getHeight(), Constants.AnimationType.ANIMATION_TYPE_HEIGHT);
            browserFragment.animateView(submitCounterView, animationDuration, submitCounterView.getHeight(), 0, Constants.AnimationType.ANIMATION_TYPE_HEIGHT);

            if (approveButton.getVisibility() == View.GONE) {
                approveButton.setVisibility(View.VISIBLE);
                stopAutoSubmitButton.setVisibility(View.GONE);
                approveButton.setEnabled(true);
                // Turning auto-submit off on the parent makes later countdown ticks take the
                // cancel branch.
                browserFragment.setAutoSubmitAllowed(false);
            }
        }
    }

    /**
     * Reads device SMS through OtpUtil for the current page's bank, newer than the given time. The
     * parameter hides the field of the same name. It returns null when there is no parent, no
     * bank, no match, or the match repeats previousSms's OTP.
     */
    public OtpSms findExistingSms(Long readStartTime) {
        String bank = null;
        if (browserFragment != null) {
            bank = browserFragment.getCurrentPage().getBank();
        }
        if (bank != null) {
            OtpUtil otpUtil = new OtpUtil(browserFragment.getHostActivity());
            OtpSms otpSms = otpUtil.findOtpSms(bank, readStartTime);
            if (otpSms != null && (previousSms == null || !previousSms.getOtp().equals(otpSms.getOtp()))) {
                DortarixLogger.logDebug(TAG, "Found existing Sms");
                Event event = new Event().setCategory(Event.Category.GODEL).setAction(Event.Action.INFO).setLabel("found existing sms having OTP");
                GodelTracker.getInstance().trackEvent(event);
                return otpSms;
            }
        }
        return null;
    }

    /**
     * millis is the countdown length and delay the delay before ticks update the UI: threshold =
     * millis - delay. With autoSubmitTime 5000 and delay 0, the threshold is 5000 and every tick shows. If
     * delay >= millis, the timer never starts and onFinish never submits.
     */
    public void startCountdown(final int millis,final int delay,final Constants.CountdownTimerFragment countdown) {
        // Ticks every 1000 ms. The threshold is fixed when the timer is created.
        countdownTimer = new CountDownTimer(millis, 1000) {
            int threshold = millis - delay;
            @Override
            public void onFinish() {
                // Only these two kinds act on finish: the 30-second kind reports the timer end,
                // and the 5-second kind auto-submits. Any other kind does nothing.
                if (countdown == Constants.CountdownTimerFragment.WAITING_30_SECONDS) {
                    notifyTimerFinish();
                }
                if (countdown == Constants.CountdownTimerFragment.WAITING_5_SECONDS) {
                    DortarixLogger.logKeyValue(TAG, "is_auto_submitted", "true");
                    submitOtp(otp, "auto");
                }
            }

            @Override
            public void onTick(long millisUntilFinished) {
                if (millisUntilFinished <= threshold && delay < millis) {
                    // The 30-second kind reveals the countdown and manual-entry link with the same
                    // height swap as otpTimer, but only if they are still hidden.
                    if (countdown == Constants.CountdownTimerFragment.WAITING_30_SECONDS) {
                        if (counterView.getVisibility() == View.GONE) {
                            browserFragment.showView(counterView);
                            browserFragment.animateView(counterView, animationDuration,
                                    counterView.getHeight(),
                                    waitingMessageView.getHeight(),
                                    Constants.AnimationType.ANIMATION_TYPE_HEIGHT);
                            browserFragment.animateView(waitingMessageView, animationDuration,
                                    waitingMessageView.getHeight(),
                                    0,
                                    Constants.AnimationType.ANIMATION_TYPE_HEIGHT);
                        }
                        if (enterManuallyView.getVisibility() == View.GONE) {
                            browserFragment.showView(enterManuallyView);
                            browserFragment.animateView(enterManuallyView, animationDuration,
                                    enterManuallyView.getHeight(),
                                    messageView.getHeight(),
                                    Constants.AnimationType.ANIMATION_TYPE_HEIGHT);
                            browserFragment.animateView(messageView, animationDuration,
                                    messageView.getHeight(),
                                    0,
                                    Constants.AnimationType.ANIMATION_TYPE_HEIGHT);
                        }
                        // Seconds are truncated: 29,800 ms left shows 29.
                        Spanned text = formatSpanned("otp_waiting_to_detect",
                                "Waiting <b>%ss</b> to detect OTP", millisUntilFinished / 1000);
                        if(text != null) {
                            counterView.setText(text);
                        }
                    }

                    if (countdown == Constants.CountdownTimerFragment.WAITING_5_SECONDS) {
                        // If isAutoSubmitAllowed() turns false during the countdown, cancelAutoSubmit cancels the
                        // timers while the received message is hidden, so onFinish does not
                        // auto-submit.
                        if(!browserFragment.isAutoSubmitAllowed()) {
                            cancelAutoSubmit();
                        } else {
                        Spanned text = formatSpanned("otp_submitting_x_seconds",
                                "Submitting OTP in <b>%ss</b>",
                                millisUntilFinished / 1000);

                            if(text != null) {
                                submitCounterView.setText(text);
                            }
                        }
                    }
                }
            }

        };
        if (delay < millis)
            countdownTimer.start();
    }

    /**
     * If the after-timer layout is showing, the waiting layout comes back first. messageView and
     * waitingMessageView take the heights of the views that replaced them, which undoes the swap
     * made by earlier ticks.
     */
    public void startOtpTimer(final int millis) {
        if (rootView != null) {
            View otpWaitingView = rootView.findViewById(R.id.otp_waiting_layout);
            View afterTimerView = rootView.findViewById(R.id.after_timer_layout);
            if (otpWaitingView.getVisibility() == View.GONE && afterTimerView.getVisibility() == View.VISIBLE) {
                if (enterManuallyView.getVisibility() == View.VISIBLE) {
                    enterManuallyView.setVisibility(View.GONE);
                    messageView.getLayoutParams().height = enterManuallyView.getHeight();
                }
                if (counterView.getVisibility() == View.VISIBLE) {
                    counterView.setVisibility(View.GONE);
                    waitingMessageView.getLayoutParams().height = counterView.getHeight();
                }
                otpWaitingView.setVisibility(View.VISIBLE);
                afterTimerView.setVisibility(View.GONE);
            }
        }
        otpTimer = new CountDownTimer(millis, 1000) {
            // Example: with millis 60,000 and otpCounterDelay 10,000, the threshold is 50,000. The
            // countdown and manual link appear once 50 s or less remain, about 10 s after the
            // start.
            int threshold = millis - otpCounterDelay;

            @Override
            public void onFinish() {
                DortarixLogger.logDebug(TAG, "OTP Timer Expired!");
                try {
                    notifyTimerFinish();
                } catch (Exception e) {
                    DortarixLogger.logException(TAG, "Exception while finishing OTP Counter", e);
                }
            }

            @Override
            public void onTick(long millisUntilFinished) {

                try {
                    if (millisUntilFinished <= threshold && otpCounterDelay < millis) {
                        // On the first tick past the threshold, messageView and waitingMessageView
                        // shrink to zero while the manual link and the counter grow into their
                        // heights.
                        if (counterView.getVisibility() == View.GONE) {
                            browserFragment.showView(enterManuallyView);
                            browserFragment.showView(counterView);
                            browserFragment.animateView(enterManuallyView, animationDuration,
                                    enterManuallyView.getHeight(),
                                    messageView.getHeight(),
                                    Constants.AnimationType.ANIMATION_TYPE_HEIGHT);
                            browserFragment.animateView(messageView, animationDuration,
                                    messageView.getHeight(),
                                    0,
                                    Constants.AnimationType.ANIMATION_TYPE_HEIGHT);

                            browserFragment.animateView(waitingMessageView, animationDuration,
                                    waitingMessageView.getHeight(),
                                    0,
                                    Constants.AnimationType.ANIMATION_TYPE_HEIGHT);
                            browserFragment.animateView(counterView, animationDuration,
                                    counterView.getHeight(),
                                    waitingMessageView.getHeight(),
                                    Constants.AnimationType.ANIMATION_TYPE_HEIGHT);
                        }
                        Spanned text = formatSpanned("otp_waiting_to_detect", "Waiting <b>%ss</b> to detect OTP", millisUntilFinished / 1000);
                        if(text != null) {
                            counterView.setText(text);
                        }
                    }
                } catch (Exception e) {
                    DortarixLogger.logException(TAG, "Exception in starting OTP Counter", e);
                }
            }
        };

        // While the browser is paused the timer is started later from onResume
        if (otpCounterDelay < millis && !DortarixBrowserFragment.paused) {
            otpTimer.start();
            pendingResume = false;
        } else {
            // When the browser is paused, pendingResume is set whether or not otpCounterDelay <
            // millis. When not paused and millis <= otpCounterDelay, the timer is not started at
            // all.
            if (DortarixBrowserFragment.paused) {
                pendingResume = true;
            }
        }
    }

    /**
     * expiryTime is in milliseconds and is unboxed, so null throws NullPointerException.
     */
    public void restartOtpTimer(Integer expiryTime) {
        cancelTimers();
        startOtpTimer(expiryTime);
    }

    private void onOtpReceived(String otp){
        this.otp = otp;
        GodelTracker.getInstance().trackOtpReceived(true);
        // Posting through runOnUiThread lets this be called from the polling Timer thread while
        // the UI work still runs on the main thread.
        browserFragment.getHostActivity().runOnUiThread(new DortarixRunnable("ON_OTP_RECEIVED", this, browserFragment));
    }

    public void handleSms(OtpSms otpSms) {
        // runOnUiThread runs the runnable immediately when already on the UI thread, so
        // receivedSms is assigned first for onOtpPopulated to record it.
        receivedSms = otpSms;
        onOtpReceived(otpSms.getOtp());
    }

    /**
     * Fills the config template, or the default, with one value and parses the result as HTML. For
     * example, "Waiting <b>%ss</b> to detect OTP" with 12 renders "12s" in bold. Any failure, such
     * as a bad format specifier, is logged and returns null, and callers then keep their old text.
     */
    private Spanned formatSpanned(String key, String defaultValue, Object value) {
        Spanned text = null;
        try{
            text = Html.fromHtml(String.format(FragmentConfig.get(key, defaultValue), value));
        }catch(Exception e) {
            DortarixLogger.logException(TAG, "Exception while getting spanned", e);
        }

        return text;
    }

    private void submitOtp(String otp, String autoPopulated){
        // Records "manual" or "auto" in a static field on the parent class before the web view
        // client submits.
        DortarixBrowserFragment.otpSubmissionType = autoPopulated;
        webViewClient.submitOtp(otp);

        // When the flag is off, the fragment stays but further auto-submit is blocked. When the
        // flag is on, or there is no WebLabService instance, the fragment is removed.
        if(WebLabService.getInstance() != null && !WebLabService.getInstance().isEnabled("remove_otp_fragment_after_first_submission")) {
            browserFragment.setAutoSubmitAllowed(false);
        } else {
            browserFragment.removeOtpFragment(true);
        }
    }
}
