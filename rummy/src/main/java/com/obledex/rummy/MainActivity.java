/*
 * Hosts the app in an AdvancedWebView pointed at rootUrl and bridges the web page to native
 * features. onCreate sets up the view, the Android and WebEngage JavaScript interfaces, the link
 * handler and the Facebook, Firebase and Google sign-in clients. It then loads either a URL saved
 * for a notification or rootUrl/register. Native results go back into the page as javascript: URLs
 * calling page functions, covering sign-in, phone-number hints, SMS codes, device data, UTM and
 * Branch data; Branch results wait in fields until webSocketConnected forwards them. A popup opens
 * as a child view polled every two seconds for a closing URL, and an offline screen retries every
 * ten seconds.
 */
package com.obledex.rummy;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaDrm;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.Credentials;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obledex.rummy.sharedData.SharedDataContract;
import com.webengage.sdk.android.PushChannelConfiguration;
import com.webengage.sdk.android.WebEngage;
import com.webengage.sdk.android.bridge.WebEngageMobileBridge;

import im.delight.android.webview.AdvancedWebView;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.BranchEvent;

import java.io.IOException;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements AdvancedWebView.Listener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    SplashActivity SplashActivity;
    View offlineContainer;
    View advanced_webview_container;
    public TextView appVersion;
    View pbHeaderProgress;
    private GoogleApiClient googleApiClient;
    /**
     * Request codes that let onActivityResult tell the Google sign-in result from the phone-number
     * hint result.
     */
    private static final int REQ_GOOGLE_SIGN_IN = 9001;
    private static final int RESOLVE_HINT = 9002;
    /**
     * Latest created instance: set in onCreate, handed out by getInstace, and not cleared when the
     * activity is destroyed.
     */
    private static MainActivity ins;
    public AdvancedWebView mWebView;
    public AdvancedWebView newWebView;
    /**
     * Read once in onCreate from this activity's preferences; a value longer than one character
     * replaces the register page as the first URL.
     */
    public String urlFromNotification;
    public ArcView arcView;
    View jungleeLogoContainer;
    View jungleeLogoWrapper;
    public CallbackManager callbackManager;
    public WebViewClientImpl webViewClient;
    TelephonyManager mngr;
    Vibrator vibe;

    public void makeInterstitialBanner() {

    }

    public void makeBannerAdMob(boolean hasInterstitial) {

    }

    public void makeToast(MainActivity activity) {

    }

    public String rootUrl; // the setting R.string.root_url, read in onCreate
    private String android_OS;
    private String android_product;
    private String android_model;
    private String android_device;
    private String android_id;
    private String apk_version;
    /**
     * Serves both as the version sent to the page in saveDeviceData and as part of the user agent.
     */
    private String currentVersion = "1.27";
    private String apkName = "freeapp";
    private String utm_source = "";
    private String utm_medium = "";
    private String utm_campaign = "";
    private String utm_term = "";
    private String utm_content = "";
    /**
     * Base user agent. Popups use it bare, while the main view uses customUserAgent, which appends
     * the version and apkName. With the defaults the suffix is /crosswalk-freeapp/1.27/freeapp,
     * and a Branch ad parameter replaces the last part.
     */
    private String defaultUI = "Mozilla/5.0 (iPhone; CPU iPhone OS 9_1 like Mac OS X) AppleWebKit/601.1.46 (KHTML, like Gecko) Version/9.0 Mobile/13B143 Safari/601.1";
    private String customUserAgent = defaultUI + " /crosswalk-freeapp/" + currentVersion + "/" + apkName;
    /**
     * Advertising id. It stays empty until getAAID finishes, so a page finishing earlier receives
     * an empty value.
     */
    String AAID = "";
    /**
     * Set by requestHint; after a hint result, fetchAutoOTP runs only while this contains true.
     */
    String OTPEnabledApp = "true";
    /**
     * Main-thread handler shared by the offline retry, the reload-button delay and the splash
     * cleanup. Its removeCallbacksAndMessages(null) calls in onPageFinished and openWebView cancel
     * every task pending on it.
     */
    Handler handler = new Handler();
    /**
     * The deep-link intent onResume already loaded, so a later resume with the same intent does
     * not load it again.
     */
    private Intent loadedDeepLinkIntent;
    private final int REQUEST_PERMISSION_PHONE_STATE = 1;

    /**
     * Polls the popup for a closing URL; a new popup cancels the old timer, so only one runs at a
     * time.
     */
    Timer pollTimer;
    public String authTokenFB = "";
    /**
     * Records which page asked for a hint: 2 selects the page functions ending in 2, and any other
     * value selects the plain ones.
     */
    String requestHintPage = "-1";
    /**
     * Starts as an empty object, so a register page finishing before Branch answers sends {}.
     */
    private JSONObject globalReferringParams = new JSONObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootUrl = getString(R.string.root_url);
        // Runs only on a fresh start. A worker thread posts back to the main looper, so the
        // 360-degree, five-second arc animation starts only after onCreate returns and the layout
        // is in place.
        if (savedInstanceState == null) {
            final Handler handler = new Handler(Looper.myLooper());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            arcView = (ArcView) findViewById(R.id.arcView);
                            ArcAngleAnimation arcAngleAnimation = new ArcAngleAnimation(arcView, 360);
                            arcAngleAnimation.setDuration(5000);
                            arcView.startAnimation(arcAngleAnimation);
                        }
                    });
                }

            }).start();
        }
        // Must be set before the preferences read below, which goes through getInstace.
        ins = this;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        getSupportActionBar().hide();

        hideSystemUI();
        vibe = (Vibrator) MainActivity.this.getSystemService(Context.VIBRATOR_SERVICE);
        this.mWebView = (AdvancedWebView) findViewById(R.id.advanced_webview);
        mWebView.getSettings().setUserAgentString(customUserAgent);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setAllowFileAccessFromFileURLs(true);
        mWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        mWebView.getSettings().setDomStorageEnabled(true);

        // A launcher start into an existing task where this activity is not the root finishes this
        // copy at once, leaving the earlier screen in front.
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }

        final Context applicationContext = getApplicationContext();

        // Remote debugging of web content follows the build's debuggable flag.
        AdvancedWebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        mWebView.setListener(this, this);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        // Multiple windows let window.open calls in the page reach onCreateWindow in
        // getChromeClient.
        mWebView.getSettings().setSupportMultipleWindows(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        WebChromeClient chromeClient = getChromeClient();
        mWebView.setWebChromeClient(chromeClient);
        // The page reaches these objects as window.Android and window.__WEBENGAGE_MOBILE_BRIDGE__.
        mWebView.addJavascriptInterface(new WebViewJavaScriptInterface(applicationContext, this), "Android");
        mWebView.addJavascriptInterface(new WebEngageMobileBridge(this), "__WEBENGAGE_MOBILE_BRIDGE__");


        // A true return means the app handled the link itself; a false return lets the WebView
        // load it normally.
        webViewClient = new WebViewClientImpl(this) {
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Store links match anywhere in the URL; the other schemes match only as a prefix.
                if (url.contains("market:")) {
                    Intent playStore = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(playStore);
                    return true;
                } else if (url.startsWith("whatsapp:") || url.startsWith("tel:") || url.startsWith("sms:") || url.startsWith("smsto:") || url.startsWith("mms:")
                        || url.startsWith("mmsto:") || url.startsWith("mailto:")) {
                    if (url.startsWith("tel:")) {
                        // The dial screen always opens on the fixed number built here, whatever
                        // number the tel: link carried.
                        Intent contact = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", "18001234567", null));
                        startActivity(contact);
                        return true;
                    } else if (url.startsWith("sms:")) {
                        // sms: links are consumed and do nothing.
                        return true;
                    } else if (url.startsWith("mailto:")) {
                        // mailto: links always open a chooser for the fixed support address, with
                        // empty subject and body, ignoring the link's own recipient.
                        String emailId = "support@cardgame.example";
                        Intent email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", emailId, null));
                        String shareSub = "";
                        email.putExtra(Intent.EXTRA_SUBJECT, shareSub);
                        String emailText = "";
                        email.putExtra(Intent.EXTRA_TEXT, emailText);
                        startActivity(Intent.createChooser(email, ""));
                        return true;
                    } else {
                        // The remaining schemes become a plain-text send. A link fired from the
                        // popup removes that popup view from its parent first.
                        ViewGroup parentView = (ViewGroup) view.getParent();
                        if (view != mWebView) parentView.removeView(view);
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.setAction(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        if (url.startsWith("whatsapp:")) {
                            intent.setPackage("com.whatsapp");
                            String shareText = "";
                            try {
                                // The share text is the piece between the first and second =
                                // signs, so text=hi gives hi. With no = the index lookup throws,
                                // and the catch leaves the text empty.
                                String[] split_array = url.split("=");
                                shareText = split_array[1];
                            } catch (Exception e) {
                            }
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }

                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // No app can take the send, so a dialog asks the user to choose
                            // another way.
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.WhatsUpAlertDialogStyle);
                            builder.setTitle("App Not Available");
                            builder.setMessage("Please select another method to refer friends.");
                            builder.setPositiveButton("OK", null);
                            builder.show();
                        }
                        return true;
                    }
                } else return false;
            }
        };
        mWebView.setWebViewClient(webViewClient);
        try {
            // The stored URL is removed right after reading, so it drives only one launch; commit
            // writes synchronously.
            String name = "rootUrlFromNotification";
            SharedPreferences mPreferences = getInstace().getPreferences(MODE_PRIVATE);
            urlFromNotification = mPreferences.getString(name, "");
            mPreferences.edit().remove(name).commit();

        } catch (Exception e) {
            // A failed preferences read leaves no notification URL, so the register page is loaded
            // instead.
            urlFromNotification = null;
        }

        if (savedInstanceState == null) {
            // A stored URL outside rootUrl fails checkURLToBeLoaded, and then nothing is loaded.
            // With no stored URL, rootUrl/register loads. A restored instance skips both and
            // restores the saved history.
            if (urlFromNotification != null && urlFromNotification.length() > 1) {
                Log.d("defaultValue", "default Value: " + urlFromNotification);
                if (checkURLToBeLoaded(urlFromNotification)) {
                    mWebView.loadUrl(urlFromNotification);
                }
            } else {
                if (checkURLToBeLoaded(rootUrl)) {
                    mWebView.loadUrl(rootUrl + "/register");
                }

            }
        } else {
            mWebView.restoreState(savedInstanceState);

        }
        offlineContainer = findViewById(R.id.offline_container);
        advanced_webview_container = findViewById(R.id.advanced_webview_container);
        appVersion = (TextView) findViewById(R.id.appVersion);
        pbHeaderProgress = findViewById(R.id.pbHeaderProgress);
        try {
            appVersion.setText("v1.0.38");
        } catch (Exception e) {
        }

        // Offline at start: the offline screen is shown and updateData checks again in ten
        // seconds.
        if (!isNetworkAvailable()) {
            offlineContainer.setVisibility(View.VISIBLE);
            advanced_webview_container.setVisibility(RelativeLayout.GONE);
            pbHeaderProgress.setVisibility(View.GONE);
            handler.postDelayed(updateData, 10000);
        }

        // The system bars are hidden again on every keyboard change; closing the keyboard also
        // calls adBack in the page through keyboardDown.
        KeyboardVisibilityEvent.setEventListener(
                MainActivity.this,
                new KeyboardVisibilityEventListener() {
                    @Override
                    public void onVisibilityChanged(boolean isOpen) {
                        if (!isOpen) {
                            hideSystemUI();
                            keyboardDown();
                        } else {
                            hideSystemUI();
                        }
                    }
                });

        // ANDROID_ID goes into uniqueandroid_id. android_id below gets the telephony device id, or
        // 0000 when the phone-state permission is missing.
        uniqueandroid_id = Settings.Secure.getString(getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
        String deviceId = "0000";

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            mngr = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
            deviceId = mngr.getDeviceId();
            android_id = deviceId;
        } else {
            android_id = deviceId;
        }

        android_OS = Build.VERSION.RELEASE;
        android_device = Build.DEVICE;
        // android_model holds the brand, not Build.MODEL.
        android_model = Build.BRAND;
        android_product = Build.PRODUCT;
        apk_version = currentVersion;

        Intent intent = getIntent();
        String action = intent.getAction();
        Uri juicerURL = intent.getData();
        Log.d("app1", String.valueOf(juicerURL));

        try {
            FacebookSdk.sdkInitialize(this);
            callbackManager = CallbackManager.Factory.create();

            // Login results reach this callback only because onActivityResult passes them to
            // callbackManager. On success the token is kept in authTokenFB and, once the me
            // request returns without error, handed to the page's ApkfacebookCall. Setup errors
            // are printed and skipped.
            LoginManager.getInstance().registerCallback(callbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            authTokenFB = loginResult.getAccessToken().getToken();

                            GraphRequest request = GraphRequest.newMeRequest(
                                    loginResult.getAccessToken(),
                                    new GraphRequest.GraphJSONObjectCallback() {
                                        @Override
                                        public void onCompleted(JSONObject object, GraphResponse response) {
                                            if (response.getError() != null) {
                                                System.out.println("ERROR");
                                            } else {
                                                String jsonresult = String.valueOf(object);
                                                System.out.println("JSON Result" + jsonresult);
                                                mWebView.loadUrl("javascript:ApkfacebookCall('" + authTokenFB + "');");

                                            }
                                        }
                                    });
                            request.executeAsync();
                        }

                        @Override
                        public void onCancel() {
                            System.out.println("On cancel");
                        }

                        @Override
                        public void onError(FacebookException exception) {
                            System.out.println("On error");
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            FirebaseApp.initializeApp(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        new PushChannelConfiguration.Builder()
                .setNotificationChannelName("Offers")
                .setNotificationChannelDescription("Product offer weekly updates")
                .setNotificationChannelImportance(NotificationManager.IMPORTANCE_DEFAULT)
                .setNotificationChannelLightColor(Color.parseColor("#ff0000"))
                .setNotificationChannelShowBadge(true)
                .setNotificationChannelVibration(true)
                .build();


        // Requests an id token with profile and email scopes. The client built below serves
        // tryLoginGoogle, and its connection callbacks further down are empty.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestScopes(new Scope(Scopes.PROFILE))
                .requestScopes(new Scope(Scopes.PLUS_ME))
                .requestScopes(new Scope(Scopes.EMAIL))
                .requestEmail()
                .build();
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addApi(Auth.CREDENTIALS_API)
                .build();

        // Registers the current Firebase instance token with WebEngage.
        WebEngage.get().setRegistrationID(FirebaseInstanceId.getInstance().getToken());


    }

    /**
     * Both arguments are ignored: the page always receives Deny, 20 ms later on the main thread.
     */
    public void checkPermissionForGPSNew(String title, String value) {
        sendGPSToWVFalse();
    }

    private void sendGPSToWVFalse() {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl("javascript:androidGpsCall('Deny');");
            }
        }, 20);
    }

    /**
     * Performs the same splash teardown as onPageFinished, but only while the arc view is still
     * visible, so a second call changes nothing. It also cancels every task pending on handler,
     * including the reload-button timer and the offline retry.
     */
    public void openWebView() {
        Button reloadBtn = (Button) findViewById(R.id.reloadbtn);
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View view;
                    view = findViewById(R.id.arcView);
                    if (view != null && view.getVisibility() == View.VISIBLE) {
                        ViewGroup parentViewGroup = (ViewGroup) view.getParent();
                        view.clearAnimation();
                        view.setVisibility(View.GONE);
                        if (parentViewGroup != null) {
                            parentViewGroup.removeView(view);
                        }

                        View btnmyView = findViewById(R.id.reloadbtn);
                        ViewGroup btnparentViewGroup = (ViewGroup) btnmyView.getParent();
                        btnmyView.setVisibility(View.GONE);
                        if (btnparentViewGroup != null) {
                            parentViewGroup.removeView(btnmyView);
                        }

                        handler.removeCallbacksAndMessages(null);

                        advanced_webview_container = findViewById(R.id.advanced_webview_container);
                        advanced_webview_container.setVisibility(RelativeLayout.VISIBLE);

                    }
                }
            });
        } catch (Exception e) {
            System.out.print(e);
            e.printStackTrace();
        }
    }

    public void setVibration(int milliseconds) {
        vibe.vibrate(milliseconds);
    }

    /**
     * The result comes back in onActivityResult under REQ_GOOGLE_SIGN_IN.
     */
    public void tryLoginGoogle() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        startActivityForResult(signInIntent, REQ_GOOGLE_SIGN_IN);
    }

    private WebChromeClient getChromeClient() {
        return new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
                newWebView = new AdvancedWebView(MainActivity.this);
                newWebView.getSettings().setUserAgentString(defaultUI);
                newWebView.getSettings().setJavaScriptEnabled(true);
                mWebView.getSettings().setDomStorageEnabled(true);
                newWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                RelativeLayout.LayoutParams rec = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                mWebView.addView(newWebView, rec);
                newWebView.setVisibility(View.VISIBLE);
                newWebView.setWebViewClient(webViewClient);

                // A previous poller is cancelled, so only one timer checks the newest popup; the
                // first check runs immediately.
                if (pollTimer != null) pollTimer.cancel();
                pollTimer = new Timer();
                pollTimer.scheduleAtFixedRate(new TimerTask() {
                    public void run() {
                        checkForAutoClose();
                    }
                }, 0, 2000); //check every two second;

                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }
        };
    }

    /**
     * Runs on the timer thread, so the URL check moves to the UI thread, where WebView may be
     * touched. The Thread object only serves as a Runnable and is never started.
     */
    private void checkForAutoClose() {
        runOnUiThread(new Thread(new Runnable() {
            @Override
            public void run() {

                if (newWebView != null) {
                    if (isClosableUrl(newWebView.getUrl())) {
                        closeNewWebView();
                        pollTimer.cancel();
                    }
                }
            }

        }));
    }

    /**
     * Closing targets are the bare origin compared below, with or without trailing slash, or any
     * popup URL containing return/close or access_denied. A null URL never closes the popup.
     */
    public boolean isClosableUrl(String url) {
        if (url == null) {
            return false;
        }
        if (url.equals("https://plus.google.com") || url.equals("https://plus.google.com/")) {
            return true;
        }
        if (newWebView.getUrl().contains("return/close")) {
            return true;
        }
        if (newWebView.getUrl().contains("access_denied")) {
            return true;
        }
        return false;
    }

    /**
     * The destroyed popup is marked INVISIBLE, so onBackPressed, which checks for VISIBLE, ignores
     * it; the field still points at it.
     */
    public void closeNewWebView() {
        runOnUiThread(new Thread(new Runnable() {
            @Override
            public void run() {
                if (pollTimer != null) pollTimer.cancel();
                mWebView.removeView(newWebView);
                newWebView.setVisibility(View.INVISIBLE);
                newWebView.destroy();
            }

        }));
    }

    /**
     * Opens a plain-text share chooser titled sms, with a fixed subject and the given text.
     */
    public void viewInBrowser(Context act, String text) {
        String shareSub = "Card Club";
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareSub);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(shareIntent, "sms"));
    }

    /**
     * Returns the instance last stored in onCreate, or null if none has been created yet.
     */
    public static MainActivity getInstace() {
        return ins;
    }

    /**
     * Keeps the screen on while in front. A deep link with the app's custom scheme that contains
     * .com loads with the scheme prefix stripped. The prefix followed by rootUrl/game becomes
     * rootUrl/game, and only a result under rootUrl loads. The intent is remembered, so later
     * resumes skip it until onNewIntent supplies a new one.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mWebView.onResume();
        Uri uri = getIntent().getData();

        if (uri != null && getIntent() != loadedDeepLinkIntent && (uri.toString().contains("jungleerummyps://")) && uri.toString().contains(".com")) {
            String jRPSURL = uri.toString().replace("jungleerummyps://", "");
            if (mWebView != null) {
                if (checkURLToBeLoaded(jRPSURL)) {
                    mWebView.loadUrl(jRPSURL);
                    loadedDeepLinkIntent = getIntent();
                }
                Log.d("TAG", "onNewIntent: ");

            }
        }
    }

    /**
     * Pauses the web view before the activity and lets the screen sleep again.
     */
    @Override
    protected void onPause() {
        mWebView.onPause();
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        mWebView.onDestroy();
        super.onDestroy();
    }

    /**
     * Each start refreshes the advertising id, schedules the reload-button check 15 seconds out,
     * restarts WebEngage tracking and opens a Branch session with the launch URI.
     */
    @Override
    public void onStart() {
        super.onStart();

        getAAID();

        HandlerThread handlerThread = new HandlerThread("ReloadBtn-thread");
        handlerThread.start();
        Handler hiddenReloadBtnHandler = new Handler(Looper.getMainLooper());

        // Shows the reload button only if the arc view is still in the layout. onPageFinished
        // removes the arc view, so the button appears only when no page finished within 15
        // seconds; a finished page also cancels this task through handler.
        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    Button reloadBtn = (Button) findViewById(R.id.reloadbtn);
                    ArcView arcView = (ArcView) findViewById(R.id.arcView);

                    if (reloadBtn != null && arcView != null) {
                        reloadBtn.setVisibility(View.VISIBLE);
                    }

                    handlerThread.quitSafely();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        handler.postDelayed(runnable, 15000);

        WebEngage.get().analytics().start(this);

        Branch.sessionBuilder(this).withCallback(branchReferralInitListener).withData(this.getIntent() != null ? this.getIntent().getData() : null).init();

    }
    /**
     * Keeps the params for the register page. An ad key switches apkName and the user agent at
     * once, so ad x gives .../1.27/x. Each utm field becomes its value or empty, and a JSON error
     * is stored for webSocketConnected to report.
     */
    private void setBranchCallBackParams(JSONObject referringParams) {
        globalReferringParams = referringParams;
        try {
            if (referringParams.has("ad")) {
                apkName = referringParams.getString("ad");
                customUserAgent = defaultUI + " /crosswalk-freeapp/" + currentVersion + "/" + apkName;
                mWebView.getSettings().setUserAgentString(customUserAgent);
            }

            utm_source = referringParams.has("utm_source") ? referringParams.getString("utm_source") : "";
            utm_medium = referringParams.has("utm_medium") ? referringParams.getString("utm_medium") : "";
            utm_campaign = referringParams.has("utm_campaign") ? referringParams.getString("utm_campaign") : "";
            utm_term = referringParams.has("utm_term") ? referringParams.getString("utm_term") : "";
            utm_content = referringParams.has("utm_content") ? referringParams.getString("utm_content") : "";

        } catch (JSONException e) {
            Log.i("BRANCH SDK", e.getMessage());
            branchReferralErrorLog = new Gson().toJson(e);
        }

    }
    /**
     * Every callback first stores the raw params as JSON for webSocketConnected, even when there
     * is an error. On success the first non-null of session, latest and first-install params is
     * tagged with its paramType and applied. On error, the error itself is serialized instead.
     */
    private Branch.BranchReferralInitListener branchReferralInitListener = new Branch.BranchReferralInitListener() {
        @Override
        public void onInitFinished(JSONObject referringParams, BranchError error) {

            try {
                JsonObject returnJson = (JsonObject) new JsonParser().parse(referringParams.toString());
                Gson gson = new Gson();
                branchReferralJsonValue = gson.toJson(returnJson);
            } catch (Exception e) {

            }

            if (error == null) {
                JSONObject latestParams = Branch.getInstance().getLatestReferringParams();
                JSONObject installParams = Branch.getInstance().getFirstReferringParams();

                try {
                    if (referringParams != null) {
                        referringParams.put("paramType", "referringParams");
                        setBranchCallBackParams(referringParams);
                    } else if (latestParams != null) {
                        latestParams.put("paramType", "latest");
                        setBranchCallBackParams(latestParams);
                    } else {
                        installParams.put("paramType", "first");
                        setBranchCallBackParams(installParams);
                    }
                } catch (Exception e) {

                }


            } else {
                try {
                    Gson gson = new Gson();
                    branchReferralErrorLog = gson.toJson(error);

                } catch (Exception e) {
                    Log.d("TAG", "branch error catch: ");
                }

            }
        }
    };
    /**
     * Logs one Branch event carrying a single custom key and value.
     */
    public  void trackBranchCustomEvents(String eventName,String customDataProperty,String propertyValue){
        new BranchEvent(eventName)
                .addCustomDataProperty(customDataProperty, propertyValue)
                .logEvent(this);
    }
    /**
     * Replacing the intent lets the next onResume see the new deep link, and Branch re-initializes
     * its session for it.
     */
    @Override
    public void onNewIntent(Intent intent) {
        this.setIntent(intent);
        Branch.sessionBuilder(this).withCallback(branchReferralInitListener).reInit();
    }

    @Override
    public void onStop() {
        super.onStop();
        WebEngage.get().analytics().stop(this);
    }

    public void setWebengageScreen(String screen_name) {
        WebEngage.get().analytics().screenNavigated(screen_name);
    }

    /**
     * The activity's own request codes are handled first; then every result, whatever its code, is
     * forwarded to the web view and to the Facebook callback manager.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful sign-in reaches the page, as ApkGoogleLoginCall with id, name, id
        // token and email, each escaped for the javascript: URL. A failure sends nothing.
        if (requestCode == REQ_GOOGLE_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result != null && result.isSuccess()) {
                GoogleSignInAccount acct = result.getSignInAccount();
                final String id = acct.getId();
                final String displayName = acct.getDisplayName();
                final String oAuthToken = acct.getIdToken();
                final String emailId = acct.getEmail();

                mWebView.loadUrl("javascript:ApkGoogleLoginCall('" + escapeJs(id) + "','" + escapeJs(displayName) + "','" + escapeJs(oAuthToken) + "','" + escapeJs(emailId) + "');");

            }

        }
        if (requestCode == RESOLVE_HINT) {
            if (resultCode == RESULT_OK) {
                Credential credential = data.getParcelableExtra(Credential.EXTRA_KEY);

                // The chosen number loses its plus and keeps at most its last 10 digits. A
                // 12-digit value drops its first two digits; a value of 10 digits or fewer stays
                // whole.
                String mobileNumber = credential.getId();
                mobileNumber = mobileNumber.replace("+", "");
                int mobileNumberIndex = mobileNumber.length();
                final String mobileNumberFinal;
                if (mobileNumberIndex > 10) {
                    mobileNumberFinal = mobileNumber.substring(mobileNumberIndex - 10);
                } else {
                    mobileNumberFinal = mobileNumber;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (requestHintPage.equals("2")) {
                            mWebView.loadUrl("javascript:InsertMobileNumber2('" + mobileNumberFinal + "');");
                        } else {
                            mWebView.loadUrl("javascript:InsertMobileNumber('" + mobileNumberFinal + "');");
                        }

                    }
                });
                // Both outcomes start the SMS retriever while OTP is enabled, so a declined hint
                // still leads to automatic code reading.
                if (OTPEnabledApp.contains("true")) {
                    fetchAutoOTP();
                }

            } else {
                // A dismissed picker only focuses the page's input field, using the 2 variant for
                // page 2.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (requestHintPage.equals("2")) {
                            mWebView.loadUrl("javascript:focusOnInput2();");
                        } else {
                            mWebView.loadUrl("javascript:focusOnInput();");
                        }

                    }
                });
                if (OTPEnabledApp.contains("true")) {
                    fetchAutoOTP();
                }
            }
        }

        mWebView.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }
    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    /**
     * The web view history is saved with the state and later restored both here and in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mWebView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mWebView.restoreState(savedInstanceState);

    }

    /**
     * A visible popup is closed when its own back handling returns true. Otherwise a false result
     * from the main view ends handling, and only true lets the activity's default back run, which
     * may finish it.
     */
    @Override
    public void onBackPressed() {
        if (newWebView != null && newWebView.getVisibility() == View.VISIBLE && newWebView.onBackPressed()) {
            closeNewWebView();
            return;
        }
        if (!mWebView.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * On any page whose URL lacks cardgame, a white logo bar takes the top 40 dp, popups are
     * turned off, and the logo opens rootUrl/payments/selectmethod through the page. Other pages
     * get the full height and popups back. The click listener is cleared first so it never
     * outlives the page that set it.
     */
    @Override
    public void onPageStarted(String url, Bitmap favicon) {
        Log.d("url", "onPageStarted: " + url);
        jungleeLogoContainer = findViewById(R.id.junglee_logo);
        jungleeLogoWrapper = findViewById(R.id.linear_view);
        jungleeLogoContainer.setOnClickListener(null);
        if (!url.contains("cardgame")) {

            mWebView.setBackgroundColor(Color.argb(255, 255, 255, 255));
            ViewGroup.MarginLayoutParams p =
                    (ViewGroup.MarginLayoutParams) mWebView.getLayoutParams();
            // 40 dp becomes 80 px at density 2.
            p.topMargin = dpToPxFunction(40);
            mWebView.setLayoutParams(p);
            mWebView.getSettings().setSupportMultipleWindows(false);
            jungleeLogoWrapper.setVisibility(View.VISIBLE);

            jungleeLogoContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String actUrl = rootUrl + "/payments/selectmethod";
                    mWebView.loadUrl("javascript:window.location.href = '" + actUrl + "'");

                }

            });

        } else {
            ViewGroup.MarginLayoutParams p =
                    (ViewGroup.MarginLayoutParams) mWebView.getLayoutParams();
            p.topMargin = 0;
            mWebView.setLayoutParams(p);
            mWebView.getSettings().setSupportMultipleWindows(true);
        }
    }

    /**
     * Runs after every page load. The first load removes the splash arc and reload button and
     * cancels the tasks pending on handler; later loads find the arc gone and skip that step. The
     * content container is shown even if updateData had hidden it.
     */
    @Override
    public void onPageFinished(String url) {
        pbHeaderProgress.setVisibility(View.GONE);
        pbHeaderProgress = findViewById(R.id.pbHeaderProgress);
        Button reloadBtn = (Button) findViewById(R.id.reloadbtn);
        if (reloadBtn != null)
            reloadBtn.setVisibility(View.GONE);
        appVersion.setVisibility(View.GONE);

        try {
            View view;
            view = findViewById(R.id.arcView);
            if (view != null && view.getVisibility() == View.VISIBLE) {
                ViewGroup parentViewGroup = (ViewGroup) view.getParent();
                view.clearAnimation();
                view.setVisibility(View.GONE);
                if (view != null) {
                    if (parentViewGroup != null)
                        parentViewGroup.removeView(view);
                }

                View btnmyView = findViewById(R.id.reloadbtn);
                ViewGroup btnparentViewGroup = (ViewGroup) btnmyView.getParent();
                if (btnparentViewGroup != null)
                    parentViewGroup.removeView(btnmyView);
                handler.removeCallbacksAndMessages(null);

            }
        } catch (Exception e) {
            System.out.print(e);
            e.printStackTrace();
        }

        advanced_webview_container.setVisibility(View.VISIBLE);
        try {

            // Every page under rootUrl receives the device data on each load. Both device ids are
            // recomputed each time, the second through the content provider.
            if (url.contains(rootUrl)) {
                psAPP_unique_device_id = getUniqueID();
                unique_device_id = getCashAPPUniqueID();

                mWebView.loadUrl("javascript:saveDeviceData('" + android_id + "','" + android_OS + "','"
                        + android_device + "','" + android_model + "','" + android_product + "','" + apk_version + "', '" + AAID + "', '" + unique_device_id + "', '" + psAPP_unique_device_id + "');");
            }

            // Register pages also receive the Branch params as a click-stream event and the UTM
            // fields, which stay empty until Branch answers.
            if (url.contains(rootUrl + "/register")) {

                try {
                    JsonObject returnJson = (JsonObject) new JsonParser().parse(globalReferringParams.toString());

                    sendClickStreamBranchTracking("BRANCH_ON_REGISTER", new Gson().toJson(returnJson));
                } catch (Exception e) {

                }
                try {
                    mWebView.loadUrl("javascript:saveUtmParams('" + escapeJs(utm_source) + "','" + escapeJs(utm_medium) + "','" + escapeJs(utm_campaign) + "','" + escapeJs(utm_term) + "','" + escapeJs(utm_content) + "');");
                } catch (Exception e) {
                }
            }

        } catch (Exception e) {
            System.out.print(e);
        }
        // Back inside the site, the logo bar shown by onPageStarted is hidden and the background
        // turns transparent again.
        if (url.contains(rootUrl)) {
            jungleeLogoWrapper = findViewById(R.id.linear_view);
            jungleeLogoWrapper.setVisibility(View.INVISIBLE);
            mWebView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Re-posts itself every 10 s while offline. Once online it hides the offline screen and
     * reloads; the container stays hidden until onPageFinished shows it.
     */
    private Runnable updateData = new Runnable() {
        @Override
        public void run() {
            if (isNetworkAvailable()) {
                offlineContainer.setVisibility(View.GONE);
                advanced_webview_container.setVisibility(View.GONE);
                pbHeaderProgress.setVisibility(View.VISIBLE);
                mWebView.reload();
            } else {
                handler.postDelayed(updateData, 10000);
            }
        }
    };

    public void keyboardDown() {
        mWebView.loadUrl("javascript:adBack()");
    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {
    }

    private String unique_device_id;
    private String uniqueandroid_id;
    private String psAPP_unique_device_id;

    @Override
    public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {
    }

    @Override
    public void onExternalPageRequest(String url) {
    }

    /**
     * True only when there is an active network that reports itself connected; having no network
     * at all gives false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Both network methods switch to the UI thread first, so any thread may call them; the online
     * one reloads and leaves the content hidden until onPageFinished.
     */
    public void offlineUpdatefromNetworkBroadcast() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                offlineContainer.setVisibility(View.VISIBLE);
                advanced_webview_container.setVisibility(RelativeLayout.GONE);
                pbHeaderProgress.setVisibility(View.GONE);
            }
        });
    }

    public void onlineUpdatefromNetworkBroadcast() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                offlineContainer.setVisibility(View.GONE);
                advanced_webview_container.setVisibility(RelativeLayout.GONE);
                pbHeaderProgress.setVisibility(View.VISIBLE);
                mWebView.reload();
            }
        });
    }

    /**
     * The first call, finding no DRMID in the app's preferences, computes the DRM id, inserts it
     * as psAppID into the shared-data provider and saves it, so the insert happens once. The
     * result is the value column of the first cashAppID row, or null if the query returns nothing
     * or throws.
     */
    private String getCashAPPUniqueID() {
        String cashAppId = null, drmId = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE).getString("DRMID", "");
        if (drmId.equals("")) {
            drmId = getUniqueID();
            insertNewRecord(drmId);
            SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE).edit();
            editor.putString("DRMID", drmId);
            editor.apply();
        }
        try {
            Cursor c = MainActivity.this.getContentResolver().query(Uri.parse("content://io.solrelio.obledex/share_data/cashAppID"), null, null, null, null);
            if (c.moveToFirst()) {
                cashAppId = c.getString(c.getColumnIndex("value"));
            }
            c.close();
        } catch (Exception e) {
        }

        return cashAppId;
    }

    /**
     * Returns whatever the provider's insert returns for the new psAppID row.
     */
    Uri insertNewRecord(String uniqueID) {
        ContentValues values = new ContentValues();
        values.put("key", "psAppID");
        values.put("value", uniqueID);
        return getContentResolver().insert(SharedDataContract.SharedDataEntry.CONTENT_URI, values);
    }

    /**
     * Scales by the web view's display density and rounds, so 13 dp at density 1.5 is 19.5,
     * rounded to 20.
     */
    public int dpToPxFunction(int dp) {
        return Math.round(dp * mWebView.getContext().getResources().getDisplayMetrics().density);
    }

    /**
     * Reapplies sticky immersive mode each time the window regains focus, for example after a
     * dialog closes.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        }
    }

    private void hideSystemUI() {
        // Enables regular immersive mode.
        // For "lean back" mode, remove SYSTEM_UI_FLAG_IMMERSIVE.
        // Or for "sticky immersive," replace it with SYSTEM_UI_FLAG_IMMERSIVE_STICKY

        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        // Set the content to appear under the system bars so that the
                        // content doesn't resize when the system bars hide and show.
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        // Hide the nav bar and status bar
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    /**
     * Once the phone-state permission is granted, the device fields are collected again as in
     * onCreate; a denial leaves them unchanged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_PHONE_STATE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    String deviceId = "0000";

                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                            == PackageManager.PERMISSION_GRANTED) {
                        mngr = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
                        deviceId = mngr.getDeviceId();
                        android_id = deviceId;
                    } else {
                        android_id = deviceId;
                    }

                    android_OS = Build.VERSION.RELEASE;
                    android_device = Build.DEVICE;
                    android_model = Build.BRAND;
                    android_product = Build.PRODUCT;
                    apk_version = currentVersion;

                }
                break;
        }
    }

    /**
     * Clearing the current token makes the login prompt appear again. If starting the login
     * throws, the page is told through ApkFacebookOpen on the view's thread.
     */
    public void tryLoginFB() {

        try {
            AccessToken.setCurrentAccessToken(null);

            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "user_friends", "email"));
        } catch (Exception e) {
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl("javascript:ApkFacebookOpen();");
                }
            });
        }
    }

    /**
     * Reads the deviceUniqueId property for the MediaDrm scheme held in WIDEVINE_UUID and flattens
     * it. Arrays.toString of bytes 1, -2, 3 is [1, -2, 3], and dropping the brackets and
     * comma-spaces gives 1-23. Any exception, such as an unsupported scheme, returns null.
     */
    String getUniqueID() {
        String myAndroidDeviceId = null;
        UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);
        MediaDrm mMediaDrm;

        try {
            mMediaDrm = new MediaDrm(WIDEVINE_UUID);
            byte[] widevineId = mMediaDrm.getPropertyByteArray("deviceUniqueId");
            mMediaDrm.release();
            String deviceId = java.util.Arrays.toString(widevineId);

            deviceId = deviceId.replaceAll("\\[|\\]|, |", "");
            myAndroidDeviceId = deviceId;

        } catch (Exception e) {
            myAndroidDeviceId = null;
        }

        return myAndroidDeviceId;
    }

    /**
     * The shared text is the message, a newline, then the link; an empty message still leaves the
     * newline.
     */
    public void shareApp(String refLink, String subject, String refMessage) {

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        String final_text="";
        final_text+=refMessage+"\n";
        final_text+=refLink;

        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, final_text);

        startActivity(Intent.createChooser(shareIntent, "Share via"));
    }

    /**
     * Runs the Play services lookup off the main thread. Any failure leaves adInfo null, the
     * caught null pointer yields a null id, and onPostExecute stores that id on the main thread.
     */
    public void getAAID() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void ... params) {
                AdvertisingIdClient.Info adInfo = null;
                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                String id = null;
                try {
                    id = adInfo.getId();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                return id;
            }

            @Override
            protected void onPostExecute(String id) {
                AAID = id;
            }
        }.execute();
    }

    /**
     * Finishes and then starts this activity again with its current intent.
     */
    public void reloadActivity(View view) {
        finish();
        startActivity(getIntent());
    }

    /**
     * Stores the OTP flag and page tag for onActivityResult, then shows the phone-number hint
     * picker, whose choice returns under RESOLVE_HINT. A failed launch is only printed.
     */
    public void requestHint(String pageLoaded, String requestedPageOTPStatus) {

        OTPEnabledApp = requestedPageOTPStatus;
        requestHintPage = pageLoaded;
        HintRequest hintRequest;

        hintRequest = new HintRequest.Builder()
                .setPhoneNumberIdentifierSupported(true)
                .build();

        PendingIntent intent = Credentials.getClient(this).getHintPickerIntent(hintRequest);
        try {
            startIntentSenderForResult(intent.getIntentSender(),
                    RESOLVE_HINT, null, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }

    }

    /**
     * Resets the page tag, so a code found later goes to the plain InsertOTPNumber.
     */
    public void fetchAutoOTPOnly() {
        requestHintPage = "-1";
        fetchAutoOTP();
    }

    /**
     * Starts the SMS retriever; both listeners only log.
     */
    public void fetchAutoOTP() {
        SmsRetrieverClient client = SmsRetriever.getClient(this);

        Task<Void> task = client.startSmsRetriever();

        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.d("TAG", "onSuccess: ");
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.d("TAG", "onSuccess: ");
            }
        });
    }

    /**
     * Switches to the UI thread and passes the code to the page function that matches
     * requestHintPage.
     */
    public void sendOTPRetrieved(final String retrievedOTP) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (requestHintPage.equals("2")) {
                    mWebView.loadUrl("javascript:InsertOTPNumber2('" + retrievedOTP + "');");
                } else
                    mWebView.loadUrl("javascript:InsertOTPNumber('" + retrievedOTP + "');");

            }
        });
    }

    public int getREQUEST_PERMISSION_PHONE_STATE() {
        return REQUEST_PERMISSION_PHONE_STATE;
    }

    /**
     * Keeps the last standalone 6-digit number in the message, so 123456 then 654321 yields
     * 654321. 1234567 has no match, because both ends need a word boundary. With no match an empty
     * string is still sent; a null or empty message sends nothing.
     */
    public void parseCode(String message) {
        String otp = "";
        if (message != null && !message.equals("")) {
            String regex = "\\b\\d{6}\\b";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(message);
            while (matcher.find()) {
                otp = matcher.group(0);
            }
            sendOTPRetrieved(otp);
        }
    }

    /**
     * Accepts rootUrl itself or a URL continuing it with /, ? or #. rootUrl followed directly by
     * another letter is refused, and so is null.
     */
    public boolean checkURLToBeLoaded(String url) {

        if (url == null) {
            return false;
        }
        return url.equals(rootUrl) || url.startsWith(rootUrl + "/") || url.startsWith(rootUrl + "?")
                || url.startsWith(rootUrl + "#");
    }
    /**
     * Posts the call 20 ms later on the main thread with both values escaped, so any thread may
     * use it.
     */
    private void sendClickStreamBranchTracking(final String eventName,final String eventValue){
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl("javascript:sendClickStreamTracking('" + escapeJs(eventName) + "','" + escapeJs(eventValue) + "');");
            }
        }, 20);

    }

    // Makes a value safe inside a single-quoted JS string of a javascript: URL (which gets percent-decoded)
    private String escapeJs(String value) {
        // Backslashes are doubled before quotes are escaped, so the newly added backslashes are
        // not doubled again: it's becomes it\'s. Null yields the word null, which ends up inside
        // the quotes as the string null.
        if (value == null) {
            return "null";
        }
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n")
                .replace("\r", "\\r").replace("%", "%25");
    }

    /**
     * Sends each waiting Branch value once and then clears it, so a repeated call sends nothing
     * new; an empty value is skipped.
     */
    public void webSocketConnected() {
        try {
            if (!branchReferralJsonValue.equals("")) {
                sendClickStreamBranchTracking("BRANCH_ON_INIT", branchReferralJsonValue);
                branchReferralJsonValue = "";
            }
            if(!branchReferralErrorLog.equals("")) {
                sendClickStreamBranchTracking("BRANCH_ERROR", branchReferralErrorLog);
                branchReferralErrorLog = "";
            }
        } catch (Exception e) {

        }

    }

    /**
     * Filled by the Branch callbacks and emptied by webSocketConnected.
     */
    String branchReferralJsonValue="";
    String branchReferralErrorLog="";
    /**
     * Base client that only keeps the activity; the anonymous subclass in onCreate adds the link
     * handling.
     */
    public class WebViewClientImpl extends WebViewClient {
        public MainActivity activity = null;

        public WebViewClientImpl(MainActivity activity) {
            this.activity = activity;
        }

    }
}
