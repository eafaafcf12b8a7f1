package in.dortarix.godel.ui;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.DisplayMetrics;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import in.dortarix.godel.R;
import in.dortarix.godel.analytics.Event;
import in.dortarix.godel.analytics.GodelTracker;
import in.dortarix.godel.browser.DortarixWebViewClient;
import in.dortarix.godel.core.ConfigService;
import in.dortarix.godel.core.Constants;
import in.dortarix.godel.core.OtpSms;
import in.dortarix.godel.core.WebLabService;
import in.dortarix.godel.ui.uber.UberController;
import in.dortarix.godel.util.FragmentConfig;
import in.dortarix.godel.util.OtpUtil;
import in.dortarix.godel.util.DortarixLogger;
import in.dortarix.godel.util.SessionInfo;
import in.dortarix.godel.util.ViewUtilOsd;
import in.dortarix.juspaysafe.BrowserCallback;
import in.dortarix.juspaysafe.BrowserParams;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The payment browser: POSTs the payment to its page and reports the outcome to the merchant's callback once,
 * when an end URL loads or when the user goes back (abort).
 */
public class DortarixBrowserFragment extends GodelFragment {
    private static final String LOG_TAG = "DortarixBrowserFragment";

    private BrowserParams browserParams;
    private String[] endUrls;
    private BrowserCallback browserCallback;
    private DortarixWebView webView;
    private boolean outcomeReported;

    private static String remoteConfigPath;
    /** Whether ConfigService.resetSingleton clears the config. */
    public static boolean shouldResetSingletons;
    private static DortarixBrowserFragment currentFragment;
    /** Set by openDortarixConnection: the next browser renews the config. */
    private static boolean renewalPending;

    /**
     * Readies the payment session before the browser opens: the device id that each tracked event carries, and the
     * config generated last. The browser that opens next renews it for its payment's client id.
     */
    public static void openDortarixConnection(Context context) {
        GodelTracker.getInstance().getTrackingParams().put("device_id", SessionInfo.getInstance().getDeviceId(context));
        remoteConfigPath = context.getString(R.string.dortarix_remote_config_url);
        ConfigService.getInstance().initConfig(context);
        readWebLab();
        renewalPending = true;
    }

    /** The feature flags of the config's "weblab" section. */
    private static void readWebLab() {
        WebLabService webLab = new WebLabService();
        JSONObject flags = ConfigService.getInstance().getConfig().optJSONObject("weblab");
        for (Iterator<String> it = flags == null ? Collections.emptyIterator() : flags.keys(); it.hasNext(); ) {
            String flag = it.next();
            if (flags.optBoolean(flag)) {
                webLab.enable(flag);
            }
        }
        WebLabService.setInstance(webLab);
    }

    /** The URL of the config script to download (a setting). */
    public static String getRemoteConfigPath() {
        return remoteConfigPath;
    }

    public static DortarixBrowserFragment getCurrentFragment() {
        return currentFragment;
    }

    public void setBrowserParams(BrowserParams params, String[] endUrls, BrowserCallback callback) {
        this.browserParams = params;
        this.endUrls = endUrls;
        this.browserCallback = callback;
    }

    public String[] getEndUrls() {
        return endUrls;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dortarix_browser, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Map<String, String> trackingParams = GodelTracker.getInstance().getTrackingParams();
        trackingParams.put("merchant_id", browserParams.getMerchantId());
        trackingParams.put("client_id", browserParams.getClientId());
        trackingParams.put("order_id", browserParams.getOrderId());
        trackingParams.put("transaction_id", browserParams.getTransactionId());
        trackingParams.putAll(browserParams.getCustomParameters());
        if (renewalPending) {
            // renewed from the config script (downloaded first when that is enabled) for this payment's client id
            renewalPending = false;
            ConfigService.getInstance().renewInfo(getResources().getBoolean(R.bool.dortarix_remote_assets_download_enabled),
                    browserParams.getClientId(), requireContext().getApplicationContext(), DortarixBrowserFragment::readWebLab, null);
        }
        webView = view.findViewById(R.id.dortarix_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(webViewClient = new DortarixWebViewClient(this));
        webView.addJavascriptInterface(new AcsInterface(this), "Gatekeeper");
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                if (ConfigService.getInstance().shouldSuppressJsAlert(url, message)) {
                    result.confirm();
                    return true;
                }
                return false;
            }
        });
        currentFragment = this;
        currentState = state.RUNNING;
        uberController = new UberController(this);
        DortarixLogger.logDebug(LOG_TAG, "opening " + browserParams.getUrl());
        webView.postUrl(browserParams.getUrl(), browserParams.getPostData().getBytes(StandardCharsets.UTF_8));
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (!outcomeReported) {
                    outcomeReported = true;
                    DortarixLogger.logDebug(LOG_TAG, "payment aborted");
                    browserCallback.onTransactionAborted(info(webView.getUrl()));
                }
            }
        });
    }

    /** Called by the web view client when a page of the end URLs starts loading. */
    public void onEndUrlReached(WebView view, String url) {
        if (!outcomeReported) {
            outcomeReported = true;
            DortarixLogger.logDebug(LOG_TAG, "end URL reached: " + url);
            browserCallback.endUrlReached(view, info(url));
        }
    }

    private static JSONObject info(String url) {
        JSONObject info = new JSONObject();
        try {
            info.put("url", url);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return info;
    }

    // The OTP screen (OTPFragment), shown by the page's bridge command SHOW_OTP_FRAGMENT.

    /** Whether the browser is paused (the OTP wait timer then starts on resume). */
    public static boolean paused;
    /** How the last OTP was submitted: "auto" or "manual". */
    public static String otpSubmissionType;
    private DortarixWebViewClient webViewClient;
    private OTPFragment otpFragment;
    private String bank;
    private String pageState;
    private boolean autoSubmitAllowed = true;
    private final long sessionStartTime = System.currentTimeMillis();
    private long smsBackReadTime;
    private long smsReadFrom;
    private final List<OtpSms> sessionSms = new ArrayList<>();
    private BroadcastReceiver smsReceiver;

    public WebView getWebView() {
        return webView;
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
    }

    /** Shows the OTP screen for the bank's OTP (polling the inbox too when asked) and listens for its SMS. */
    public void showOtpFragment(String bank, boolean polling) {
        this.bank = bank;
        this.autoSubmitAllowed = true;
        OTPFragment.polling = polling;
        if (smsReceiver == null) {
            smsReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
                        onSmsReceived(message.getOriginatingAddress(), message.getMessageBody());
                    }
                }
            };
            requireContext().registerReceiver(smsReceiver, new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
        }
        otpFragment = new OTPFragment();
        getChildFragmentManager().beginTransaction().replace(R.id.dortarix_otp_container, otpFragment).commitNow();
        maximizeOtpFragment();
    }

    /** An SMS that arrived during the session: kept, and handed to the OTP screen when it is the bank's OTP. */
    void onSmsReceived(String address, String body) {
        if (bank == null || address == null || body == null || !address.toUpperCase().contains(bank.toUpperCase())) {
            return;
        }
        OtpSms sms = OtpUtil.parse(bank, body);
        if (sms != null) {
            sessionSms.add(sms);
            if (otpFragment != null && otpFragment.isAdded()) {
                otpFragment.handleSms(sms);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (currentFragment == this) {
            currentFragment = null;
        }
        if (smsReceiver != null) {
            requireContext().unregisterReceiver(smsReceiver);
            smsReceiver = null;
        }
        super.onDestroy();
    }

    public OTPFragment getOtpFragment() {
        return otpFragment;
    }

    public String getBank() {
        return bank;
    }

    public String getPageState() {
        return pageState;
    }

    public DortarixWebViewClient getWebViewClient() {
        return webViewClient;
    }

    /** How long the OTP screen waits for the SMS (ms). */
    public int getOtpWaitTime() {
        return Integer.parseInt(FragmentConfig.get("otp_wait_time", "60000"));
    }

    public long getSmsBackReadTime() {
        return smsBackReadTime;
    }

    public long getSessionStartTime() {
        return sessionStartTime;
    }

    public long getSmsReadFrom() {
        return smsReadFrom;
    }

    public void setSmsReadFrom(long readFrom) {
        smsReadFrom = readFrom;
    }

    public void setSmsBackReadTime(long backReadTime) {
        smsBackReadTime = backReadTime;
    }

    public List<OtpSms> getSessionSms() {
        return sessionSms;
    }

    /** The current bank page (its bank). */
    public DortarixBrowserFragment getCurrentPage() {
        return this;
    }

    public Integer getPollingInterval() {
        return null;
    }

    public Integer getPollingStartTime() {
        return null;
    }

    /** Whether the OTP may be regenerated. */
    public boolean isRegenerateAllowed() {
        return true;
    }

    /** Whether the OTP may be submitted automatically; setAutoSubmitAllowed(false) stops it. */
    public boolean isAutoSubmitAllowed() {
        return autoSubmitAllowed;
    }

    public void setAutoSubmitAllowed(boolean autoSubmitAllowed) {
        this.autoSubmitAllowed = autoSubmitAllowed;
    }

    /** Removes the OTP screen (the page is used directly). */
    public void removeOtpFragment(boolean remove) {
        if (remove && otpFragment != null && otpFragment.isAdded()) {
            getChildFragmentManager().beginTransaction().remove(otpFragment).commitNowAllowingStateLoss();
            otpFragment = null;
        }
    }

    public void requestOtpLayout() {
        View container = getView() == null ? null : getView().findViewById(R.id.dortarix_otp_container);
        if (container != null) {
            container.requestLayout();
        }
    }

    /** Shows the OTP screen fully again. */
    public void maximizeOtpFragment() {
        View container = getView() == null ? null : getView().findViewById(R.id.dortarix_otp_container);
        if (container != null) {
            container.setVisibility(View.VISIBLE);
        }
    }

    public void setPageState(String state) {
        pageState = state;
    }

    /** The user's choice when no OTP came in time: enter it in the page, wait more, or ask the bank again. */
    public void handleRetryOption(Constants.RetryOptionType option) {
        DortarixLogger.logDebug(LOG_TAG, "retry option " + option);
        if (option == Constants.RetryOptionType.ENTER_MANUALLY) {
            removeOtpFragment(true);
        } else if (option == Constants.RetryOptionType.WAIT_MORE) {
            otpFragment.restartOtpTimer(otpFragment.getWaitMoreTime());
        } else {
            webView.evaluateJavascript("if (window.regenerateOtp) { regenerateOtp(); }", null);
            otpFragment.resetWaitingView();
        }
    }

    public void setCountdownState(Constants.CountdownTimerFragment countdown) {
        setPageState(countdown.name());
    }

    public void showView(View view) {
        view.setVisibility(View.VISIBLE);
    }

    /** Animates the view's height (or top padding) from one value to another. */
    public void animateView(final View view, int duration, int from, int to, final Constants.AnimationType type) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to).setDuration(duration);
        animator.addUpdateListener(animation -> {
            int value = (Integer) animation.getAnimatedValue();
            if (type == Constants.AnimationType.ANIMATION_TYPE_HEIGHT) {
                view.getLayoutParams().height = value;
                view.requestLayout();
            } else {
                view.setPadding(view.getPaddingLeft(), value, view.getPaddingRight(), view.getPaddingBottom());
            }
        });
        animator.start();
    }

    public void onOtpViewShown(View otpView) {
        DortarixLogger.logDebug(LOG_TAG, "OTP screen shown: " + otpView);
    }

    public void setOtpViewClickable(View otpView) {
        otpView.setClickable(true);
    }

    // The on-screen display (OnScreenDisplay): the order summary shown at the top of the browser.

    /** Set when the display must not be shown again; a config renewal then leaves it out. */
    public boolean onScreenDisplaySuppressed;
    private OnScreenDisplay onScreenDisplay;

    public OnScreenDisplay getOnScreenDisplayContent() {
        return onScreenDisplay;
    }

    /** Keeps the display and shows it at the top of the browser, in place of the one shown before. */
    public void showOnScreenDisplay(OnScreenDisplay osd) {
        onScreenDisplay = osd;
        ViewGroup container = getView().findViewById(R.id.dortarix_osd_container);
        container.removeAllViews();
        OnScreenDisplay.View view = new OnScreenDisplay.View(requireContext());
        container.addView(view);
        view.inflateOnScreenDisplay(osd);
    }

    // The uber (UberController): a second web view over the page, driven by the page's bridge commands.

    public enum state { RUNNING, FINISHING }

    /** FINISHING once the browser's view goes away: no uber dialog is shown then. */
    public static state currentState = state.RUNNING;
    private UberController uberController;
    private boolean uberDismissed;

    public UberController getUberController() {
        return uberController;
    }

    public View getRootView() {
        return getView();
    }

    public void injectJavascript(String js, WebView view) {
        view.evaluateJavascript(js, null);
    }

    public void recordClick(String name) {
        GodelTracker.getInstance().trackEvent(new Event().setCategory(Event.Category.UI).setAction(Event.Action.CLICK).setLabel(name));
    }

    /** dp to px, at most the screen's width (or height); negative sizes (match or wrap parent) stay as they are. */
    public int toPixels(int dp, boolean height) {
        if (dp < 0) return dp;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return Math.min(ViewUtilOsd.dpToPx(requireContext(), dp), height ? metrics.heightPixels : metrics.widthPixels);
    }

    /** Set when a dialog uber was dismissed (the pages were told through GK.onUberDismiss). */
    public void setUberDismissed(boolean dismissed) {
        uberDismissed = dismissed;
    }

    @Override
    public void onDestroyView() {
        currentState = state.FINISHING;
        uberController.destroy();
        super.onDestroyView();
    }
}
