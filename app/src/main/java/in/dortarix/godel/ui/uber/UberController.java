/*
 * Shows one "uber" overlay at a time for a browser fragment. The overlay is a single shared
 * DortarixWebView, loaded with a bundled HTML asset and placed either in a reusable Dialog or in a
 * SlidingLayer attached to the host activity, and a floating button can reopen it. showUber hides
 * the current uber, parses the JSON properties into an Uber, injects the uber script and calls
 * openUber, which builds the container and then applies size, gravity and the on-load options.
 * When the sliding layer closes or the dialog is dismissed, GK.onUberDismiss is called with the
 * uber's JSON in both the uber page and the fragment's main page, and the float button may then be
 * shown. destroy hides everything, drops the fragment reference and tears down the web view and
 * dialog.
 */
package in.dortarix.godel.ui.uber;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import in.dortarix.godel.R;
import in.dortarix.godel.analytics.Event;
import in.dortarix.godel.analytics.GodelTracker;
import in.dortarix.godel.browser.UberWebViewClient;
import in.dortarix.godel.core.AssetService;
import in.dortarix.godel.core.WebLabService;
import in.dortarix.godel.ui.AcsInterface;
import in.dortarix.godel.ui.DortarixBrowserFragment;
import in.dortarix.godel.ui.DortarixWebView;
import in.dortarix.godel.util.EncryptionHelper;
import in.dortarix.godel.util.DortarixLogger;
import in.dortarix.godel.util.KeyValueStore;
import in.dortarix.godel.util.SessionInfo;

import org.json.JSONObject;

/**
 * Handles clicks on the float button itself, since bindFloatButton registers this controller as
 * that button's click listener.
 */
public class UberController implements View.OnClickListener {
    /**
     * Log tag passed to DortarixLogger for every error this class reports.
     */
    private static final String TAG = UberController.class.getName();
    /**
     * Host fragment that supplies the activity, root view, JavaScript injection and pixel
     * conversion; destroy sets it to null.
     */
    private DortarixBrowserFragment fragment;
    /**
     * Replaced by a new instance on every showSlidingLayer call; null until the first sliding uber
     * is shown.
     */
    private SlidingLayer slidingLayer;
    /**
     * Created lazily by createDialog and reused afterwards; destroy cancels it and sets it back to
     * null.
     */
    private Dialog dialog;
    /**
     * The one web view shared by both presentations, so it is moved between the dialog and the
     * sliding layer and can have only one parent at a time.
     */
    private DortarixWebView webView;
    /**
     * The uber from the last showUber call that got past type validation; hiding or dismissing
     * does not clear it.
     */
    private Uber uber;

    /**
     * Looked up once in the constructor; stays null if the root view has no uber_float_btn, and
     * every user checks for that.
     */
    private FloatingActionButton floatButton;
    /**
     * Taken from the newest sliding layer's content by showSlidingLayer; until then
     * onProgressChanged returns early and ignores progress.
     */
    private ProgressBar progressBar;

    /**
     * The two ways an uber is presented. Each value string is what the "type" property must
     * contain and is also the key that isUberShowing accepts.
     */
    public enum UberType {
        DIALOG("dialog"),
        SLIDING_UBER("sliding_uber");

        private final String value;

        private UberType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Matches without regard to case, so "Dialog" gives DIALOG. A null or unknown string gives
         * null, which showUber reports as an illegal type and then stops.
         */
        public static UberType fromString(String value) {
            if (value != null) {
                for (UberType type : UberType.values()) {
                    if (value.equalsIgnoreCase(type.value)) {return type;}
                }
            }
            return null;
        }
    }

    /**
     * Shared by every SlidingLayer that setupSlidingLayer creates. Opening applies the uber's
     * background, and closing resets it to transparent.
     */
    SlidingLayer.OnInteractListener interactListener = new SlidingLayer.OnInteractListener() {

        @Override
        public void onClosed() {
            if (slidingLayer != null) {
                slidingLayer.setBackgroundResource(android.R.color.transparent);
            }
        }

        @Override
        public void onOpened() {
        }

        @Override
        public void onClose() {
            if (slidingLayer != null) {
                slidingLayer.setBackgroundResource(android.R.color.transparent);
            }

            // With no current uber there is no JSON to send, so no page is notified and no float
            // button is shown.
            if (uber != null) {
                // notify the pages that the uber was dismissed
                if(webView != null) {
                    // The properties JSON is passed as a single-quoted string argument, its
                    // backslashes and quotes escaped, and the try/catch stops a page without GK
                    // from raising an error. The uber web view and the fragment's main web view
                    // both get the same callback.
                    String cb = String.format("try { GK.onUberDismiss('%s') } catch(err) {}", String.valueOf(uber.toJson()).replace("\\", "\\\\").replace("'", "\\'"));
                    fragment.injectJavascript(cb, webView);
                    if (fragment != null && fragment.getWebView() != null) {
                        fragment.injectJavascript(cb, fragment.getWebView());
                    }
                }

                // When showFButtonOnDismiss is set, a closed sliding uber leaves the float button
                // behind so the user can reopen it.
                if (uber.isShowFButtonOnDismiss()) {
                    showFloatButton(uber);
                }
            }
        }

        @Override
        public void onOpen() {
            // The comparison is case-sensitive: "translucent" gives the black translucent
            // drawable, "transparent" clears it, and any other value leaves the background as it
            // was.
            if (slidingLayer != null && uber != null && uber.getBackground() != null) {
                if (uber.getBackground().equals("translucent")) {
                    slidingLayer.setBackgroundResource(R.drawable.dortarix_black_translucent);
                } else if (uber.getBackground().equals("transparent")) {
                    slidingLayer.setBackgroundResource(android.R.color.transparent);
                }
            }
        }
    };


    /**
     * The web view is built here only when uber is not disabled for the session and the
     * "init_uber_on_start" flag is on; otherwise showUber builds it on first use.
     */
    public UberController(DortarixBrowserFragment fragment) {
        this.fragment = fragment;
        if(!SessionInfo.getInstance().isUberDisabled() && WebLabService.getInstance().isEnabled("init_uber_on_start")) {
            initWebView();
        }
        // Done even without an eager web view, so isUberVisible and showFloatButton can use the
        // button from the start.
        findFloatButton();
    }

    /**
     * An existing web view is kept, but setupWebView still runs again, so the HTML asset is
     * reloaded and new clients and listeners replace the old ones.
     */
    private void initWebView() {
        GodelTracker.getInstance().trackMessage("uber_initialized");
        if (webView == null) {
            webView = new DortarixWebView(fragment.getHostActivity());
        }
        setupWebView(webView);
    }

    private void createDialog() {
        // The dialog is built once and reused by later dialog ubers. The web view is put back
        // into it each time, since a sliding uber may have taken it. It is detached first
        // because a view can have only one parent, and adding an attached view throws.
        if (dialog == null) {
            dialog = new Dialog(fragment.getHostActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setOnDismissListener(new DortarixDialogInterface("CREATE_UBER_DIALOG"));
        }
        if (webView.getParent() != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        dialog.setContentView(webView);
    }

    /**
     * Looked up in the fragment's root view; findViewById gives null when the button is absent.
     */
    private void findFloatButton() {
        floatButton = fragment.getRootView().findViewById(R.id.uber_float_btn);
    }

    private void showSlidingLayer() {
        // Each call detaches the previous SlidingLayer, builds a new one and moves the shared web
        // view into it, below the progress bar.
        if (slidingLayer != null && slidingLayer.getParent() != null) {
            ((ViewGroup) slidingLayer.getParent()).removeView(slidingLayer);
        }
        // setupSlidingLayer inflates the menu layout into this layer and attaches it to the host
        // activity.
        slidingLayer = new SlidingLayer(fragment.getHostActivity());
        setupSlidingLayer(slidingLayer, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        if (webView.getParent() != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT);
        // Placing the web view below uber_progressbar keeps the progress bar visible above the
        // page instead of covered by it.
        relativeParams.addRule(RelativeLayout.BELOW, R.id.uber_progressbar);
        webView.setLayoutParams(relativeParams);
        ((RelativeLayout)slidingLayer.getContent().findViewById(R.id.uber_view)).addView(webView);
        // From here on, onProgressChanged drives this layer's progress bar.
        progressBar = slidingLayer.getContent().findViewById(R.id.uber_progressbar);
    }

    /**
     * Acts only while the button is visible, so the "uber_float_button_hidden" event is logged
     * once for each actual hide.
     */
    private void hideFloatButton() {
        if (floatButton != null && floatButton.getVisibility() == View.VISIBLE) {
            floatButton.setVisibility(View.GONE);
            Event event = new Event()
                .setCategory(Event.Category.UBER)
                .setAction(Event.Action.INFO)
                .setLabel(uber.getName())
                .setValue("uber_float_button_hidden");
            GodelTracker.getInstance().trackEvent(event);
        }
    }

    /**
     * Goes through toggleSlidingLayer so the hide is tracked; a layer that is absent or already
     * closed is left untouched.
     */
    private void dismissSlidingLayer() {
        if (slidingLayer != null && slidingLayer.isOpened()) {
            toggleSlidingLayer();
        }
    }

    /**
     * dialog.dismiss fires DortarixDialogInterface.onDismiss, which sends the dismiss callback to
     * the pages; the tracker event is logged only if the dialog was showing.
     */
    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            Event event = new Event()
                .setCategory(Event.Category.UBER)
                .setAction(Event.Action.INFO)
                .setLabel(uber.getName())
                .setValue("uber_dialog_hidden");
            GodelTracker.getInstance().trackEvent(event);
        }
    }

    /**
     * A minimised uber counts as visible: the result is true if the dialog is showing, the sliding
     * layer is open or the float button is visible, and false otherwise.
     */
    public boolean isUberVisible(){
        if(dialog != null && dialog.isShowing()){
            return true;
        }
        if(slidingLayer != null && slidingLayer.isOpened()){
            return true;
        }
        if(floatButton != null && floatButton.getVisibility() == View.VISIBLE) {
            return true;
        }
        return false;
    }

    /**
     * Gives the current uber's JSON as text, or null when there is no uber or toJson failed and
     * returned null.
     */
    public String getPropertiesString() {
        if (uber != null) {
            JSONObject json = uber.toJson();
            if(json != null){
                return json.toString();
            }
        }
        return null;
    }

    /**
     * The event value reflects the state before toggling: an open layer logs "sliding_uber_hidden"
     * and then closes, and a closed one logs "sliding_uber_shown" and then opens.
     */
    public void toggleSlidingLayer() {
        if (slidingLayer != null) {
            Event event = new Event()
                .setCategory(Event.Category.UBER)
                .setAction(Event.Action.INFO)
                .setLabel(uber.getName());
            if (slidingLayer.isOpened()) {
                event.setValue("sliding_uber_hidden");
            } else {
                event.setValue("sliding_uber_shown");
            }
            GodelTracker.getInstance().trackEvent(event);
            slidingLayer.toggle();
        }
    }

    /**
     * A tap reopens the uber in its own presentation. A dialog uber reuses the existing dialog,
     * and a sliding uber is toggled only when its layer is closed.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.uber_float_btn) {
            Event event = new Event()
                .setCategory(Event.Category.UI)
                .setAction(Event.Action.INFO)
                .setLabel(uber.getName())
                .setValue("uber_float_button_clicked");
            GodelTracker.getInstance().trackEvent(event);
            fragment.recordClick("uber");

            if (uber != null) {
                if (uber.getType() == UberType.DIALOG && dialog != null) {
                    dialog.show();
                } else if (uber.getType() == UberType.SLIDING_UBER && slidingLayer != null && !slidingLayer.isOpened()) {
                    toggleSlidingLayer();
                }
            }
            // The float button is hidden after the reopen attempt, even when neither branch
            // reopened anything.
            hideFloatButton();
        }
    }

    /**
     * Registers this controller as the click listener, so taps reach onClick.
     */
    private void bindFloatButton(Uber uber) {
        floatButton.setOnClickListener(this);
    }

    private void showFloatButton(Uber uber) {
        // The event is logged only on a change from GONE to VISIBLE. The click listener is bound
        // every time. Without a float button in the root view nothing is shown.
        if (floatButton == null) return;
        if (floatButton.getVisibility() == View.GONE) {
            floatButton.setVisibility(View.VISIBLE);
            Event event = new Event()
                .setCategory(Event.Category.UBER)
                .setAction(Event.Action.INFO)
                .setLabel(uber.getName())
                .setValue("uber_float_button_shown");
            GodelTracker.getInstance().trackEvent(event);
        }
        bindFloatButton(uber);
    }

    /**
     * Gives the last uber created by showUber, or null before the first one.
     */
    public Uber getUber() {
        return uber;
    }

    /**
     * Inner class, so it can use the controller's fragment for pixel conversion and isUberShowing
     * for live state. The constructor parses the properties once, and a field keeps its
     * initializer value when its key is missing.
     */
    public class Uber {
        private String name;
        private DortarixWebView webView;
        private UberType type; // Uber is a DIALOG or SLIDING_UBER
        private double width; // -1 fills the parent
        /**
         * Pixels after applyDimensions; -1 fills the parent.
         */
        private double height;
        /**
         * The "none" strings here and below are the defaults when the properties omit the key.
         */
        private String onPageLoad = "none";
        private boolean showFButtonOnDismiss = false;   //pref for showing FloatingButton On Dismiss of the Uber
        private boolean showFButtonOnLoad = false; //pref for showing FloatingButton After Loading the Uber
        private boolean showOnLoad = false;
        private String onJsAlert = "none";
        private String onJsConfirm = "none";
        private String onJsPrompt = "none";
        /**
         * Defaults to "dismiss" when the properties do not set it.
         */
        private String onRetryOptionShown = "dismiss";
        /**
         * Holds a nested properties object; getProperty reads its keys.
         */
        private JSONObject onLoadFragment = null;
        private String background = "transparent";
        private String data;
        /**
         * Passed to SlidingLayer.setStickTo when a sliding uber is set up or restored; -1 is the
         * default.
         */
        private int stickTo = -1;
        private int gravity = Gravity.TOP;   // for SUBER 1-Top,2-Right,3-Bottom,4-Left

        public int getStickTo() {
            return stickTo;
        }

        public String getRetryOptionShown() {
            return onRetryOptionShown;
        }

        public String getBackground() {
            return background;
        }

        public String getData() {return data;}

        public JSONObject getOnLoadFragment() {
            return onLoadFragment;
        }

        public String getOnJsConfirm() {
            return onJsConfirm;
        }

        public String getOnJsPrompt() {
            return onJsPrompt;
        }

        public boolean isShowFButtonOnDismiss() {
            return showFButtonOnDismiss;
        }

        public boolean isShowOnLoad() { return showOnLoad; }

        public boolean isShowFButtonOnLoad() {
            return showFButtonOnLoad;
        }

        public double getWidth() {
            return width;
        }

        public double getHeight() {
            return height;
        }

        public String getOnPageLoad() { return onPageLoad; }

        public String getName() { return name; }

        public UberType getType() { return type; }

        public int getGravity() { return gravity; }

        /**
         * webView and data are stored first, and parseProperties then fills in the remaining
         * fields, including type and dimensions.
         */
        Uber(String name, DortarixWebView webView, JSONObject properties, String data) {
            this.name = name;
            this.webView = webView;
            this.data = data;
            parseProperties(properties);
        }

        /**
         * Builds a snapshot for the page. It holds both the configuration and the live state,
         * isShowing and isShowingFButton, read from the controller. Any exception is logged and
         * null is returned; callers wrap the result in String.valueOf, so a failure reaches the
         * page as the text null.
         */
        public JSONObject toJson() {
            try {
                JSONObject json = new JSONObject();
                json.put("showOnLoad", isShowOnLoad());
                json.put("type", type.getValue());
                json.put("showFButtonOnLoad", isShowFButtonOnLoad());
                json.put("showFButtonOnDismiss", isShowFButtonOnDismiss());
                json.put("width", getWidth());
                json.put("height", getHeight());
                // The uber type's string picks what to check: for "dialog" this is
                // dialog.isShowing(), for "sliding_uber" it is slidingLayer.isOpened().
                json.put("isShowing", isUberShowing(getType().value));
                json.put("isShowingFButton", isUberShowing("float_button"));
                json.put("onPageLoad", getOnPageLoad());
                json.put("onJsAlert", getOnJsAlert());
                json.put("onJsConfirm", getOnJsConfirm());
                json.put("onJsPrompt", getOnJsPrompt());
                json.put("onRetryOptionShown", getRetryOptionShown());
                json.put("onLoadFragment", getOnLoadFragment());
                json.put("gravity", getGravity());
                json.put("stickTo", getStickTo());
                json.put("background", uber.getBackground());
                json.put("name", uber.getName());
                json.put("data", uber.getData());
                return json;
            } catch (Exception e) {
                DortarixLogger.error(TAG, "Error in getCurrentProperties ", e);
            }
            return null;
        }

        public DortarixWebView getWebView() {
            return webView;
        }

        public String getOnJsAlert() { return onJsAlert; }

        public void setStickTo(int stick) {
            this.stickTo = stick;
        }
        public void setBackground(String background) {
            this.background = background;
        }

        /**
         * The defaults depend on type: a sliding uber fills its parent (-1 by -1) and a dialog is
         * 360 by 220. When properties are given, each value goes through fragment.toPixels, with
         * false for width and true for height; a dialog with no "width" key becomes toPixels(360,
         * false).
         */
        private void applyDimensions(JSONObject properties) {
            if (properties == null) {
                if (type == UberType.SLIDING_UBER) {
                    width = -1;
                    height = -1;
                } else if (type == UberType.DIALOG) {
                    width = 360;
                    height = 220;
                }
            } else {
                if (type == UberType.SLIDING_UBER) {
                    width = fragment.toPixels(properties.optInt("width", -1), false);
                    height = fragment.toPixels(properties.optInt("height", -1), true);
                } else if (type == UberType.DIALOG) {
                    width = fragment.toPixels(properties.optInt("width", 360), false);
                    height = fragment.toPixels(properties.optInt("height", 220), true);
                }
            }
        }

        /**
         * Reads a key from onLoadFragment and falls back to "dismiss" when the object or the key
         * is missing.
         */
        public String getProperty(String key) {
            if (onLoadFragment != null) {
                return onLoadFragment.optString(key, "dismiss");
            }
            return "dismiss";
        }

        /**
         * Any exception here is logged and swallowed; fields assigned before the failure keep
         * their new values, and the rest keep their defaults.
         */
        private void parseProperties(JSONObject properties) {
            try {
                if (properties != null) {
                    onPageLoad = properties.optString("onPageLoad", "none");
                    showFButtonOnDismiss = properties.optBoolean("showFButtonOnDismiss", false);
                    showFButtonOnLoad = properties.optBoolean("showFButtonOnLoad", false);
                    showOnLoad = properties.optBoolean("showOnLoad", false);
                    // Gives null for a missing or unknown type; showUber has already rejected such
                    // input before it builds an Uber.
                    type = UberType.fromString(properties.optString("type", null));
                    onJsAlert = properties.optString("onJsAlert", "none");
                    onJsConfirm = properties.optString("onJsConfirm", "none");
                    onJsPrompt = properties.optString("onJsPrompt", "none");
                    onRetryOptionShown = properties.optString("onRetryOptionShown", "dismiss");
                    onLoadFragment =  properties.optJSONObject("onLoadFragment");
                    stickTo = properties.optInt("stickTo", -1);
                    // Property codes 1 to 4 become Gravity constants through setGravity; a missing
                    // key uses 1, which gives TOP.
                    setGravity(properties.optInt("gravity", 1));
                    setBackground(properties.optString("background", "transparent"));
                }

                // default dimensions are used when properties or sizes are missing
                applyDimensions(properties);
            } catch (Exception e) {
                DortarixLogger.error(TAG, "Error while parsing uber properties", e);
            }
        }

        public void setHeight(double height) {
            this.height=height;
        }

        /**
         * Maps the codes to Gravity constants: 3 gives Gravity.BOTTOM, while a code such as 7
         * leaves the current gravity unchanged.
         */
        public void setGravity(int gravity)
        {
            switch(gravity)
            {
                case 1:this.gravity = Gravity.TOP;break;
                case 2:this.gravity = Gravity.RIGHT;break;
                case 3:this.gravity = Gravity.BOTTOM;break;
                case 4:this.gravity = Gravity.LEFT;break;
                default:break; // keep the current gravity
            }
        }

        public void setWidth(double width) {
            this.width=width;
        }
    }

    /**
     * Closes the current presentation and also hides the float button, unlike dismissUber, which
     * leaves the button alone.
     */
    public void hideUber() {
        if (uber != null) {
            dismissByType(uber.getType());
            hideFloatButton();
        }

        // The dialog is closed and cancelled even when the current uber is a sliding one or there
        // is no uber at all.
        if (dialog != null) {
            if(dialog.isShowing()) dialog.dismiss();
            dialog.cancel();
        }
    }

    /**
     * Returns the web view stored in the current uber, which is the shared one, or null before any
     * uber exists.
     */
    public DortarixWebView getWebView() {
        if (uber != null) {
            return uber.getWebView();
        } else {
            return null;
        }
    }

    public void showUber(String name, JSONObject properties, String data) {
        // The previous uber is closed before anything else, so it is already hidden even if the
        // new properties are then rejected.
        hideUber();

        // Covers the case where the constructor skipped eager setup.
        if(webView == null) initWebView();

        String typeName = null;
        UberType type;
        try {
            // On null properties or an unknown type, the method returns with the old uber hidden
            // but still stored in the field.
            if (properties == null) {
                GodelTracker.getInstance().trackMessage("Empty properties in showUber");
                return;
            }
            typeName = properties.optString("type", null);
            type = UberType.fromString(typeName);

            if (type == null) {
                GodelTracker.getInstance().trackMessage("Illegal uberType " + typeName);
                return;
            }
        } catch (Exception e) {
            DortarixLogger.error(TAG, "Illegal uber type " + typeName, e);
            return;
        }

        // Replaces the stored uber; later callbacks, tracking labels and toJson all use this new
        // one.
        uber = new Uber(name, getWebViewForType(type), properties, data);

        // The script is injected on every show and read again from the asset each time.
        loadUberScript(webView, fragment);
        openUber(uber);
    }

    /**
     * Hides everything first, then drops the fragment, detaches the sliding layer and tears down
     * the web view and dialog.
     */
    public void destroy() {
        hideUber();
        fragment = null;

        if (slidingLayer != null && slidingLayer.getParent() != null) {
            ((ViewGroup) slidingLayer.getParent()).removeView(slidingLayer);
        }

        // Stops loading, clears child views and history, then destroys the web view; setting the
        // field to null makes a later initWebView build a new one.
        if (webView != null) {
            webView.stopLoading();
            webView.removeAllViews();
            webView.clearHistory();
            webView.destroy();
            webView = null;
        }

        // Clearing the field makes a later createDialog build a new dialog.
        if (dialog != null) {
            if (dialog.isShowing()) dialog.dismiss();
            dialog.cancel();
            dialog = null;
        }
    }

    /**
     * Closes only the current presentation; the float button keeps its visibility.
     */
    public void dismissUber() {
        if (webView != null) {
            new KeyValueStore(webView.getContext());
        }

        if (uber != null) {
            dismissByType(uber.getType());
        }
    }

    /**
     * Injects a scroll nudge, then the uber script read from the asset named by
     * R.string.uber_filename. Needs a fragment able to inject JavaScript into the given web view.
     */
    public static void loadUberScript(WebView webView, DortarixBrowserFragment fragment) {
        // Nudges the scroll position to force a repaint
        fragment.injectJavascript("if(document.body){document.body.scrollTop=1;document.body.scrollTop=0;}", webView);

        if (webView.getContext() != null) {
            String script = AssetService.getInstance().readFromFile(webView.getContext().getString(R.string.uber_filename), webView.getContext());
            // The hash comes from the first script read and is then cached in the tracker, so
            // later injections log that same stored hash.
            if (GodelTracker.getInstance().getUberScriptHash() == null)
                GodelTracker.getInstance().setUberScriptHash(EncryptionHelper.getInstance().hash(script));
            DortarixLogger.debug(TAG, "Hash of inserted uber min script : " + GodelTracker.getInstance().getUberScriptHash());
            fragment.injectJavascript(script, webView);
        }
    }

    /**
     * Routes a type to its dismiss path; both dismiss methods do nothing when the container is
     * absent or already closed.
     */
    public void dismissByType(UberType type) {
        switch (type) {
            case SLIDING_UBER:
                dismissSlidingLayer();
                break;
            case DIALOG:
                dismissDialog();
                break;
            default:
                GodelTracker.getInstance().trackMessage("No uber match - dismissUber");
                break;
        }
    }

    /**
     * Both presentations share one web view, so every type gives the same instance.
     */
    public DortarixWebView getWebViewForType(UberType type) {
        return webView;
    }

    /**
     * "dismiss" closes the presentation but keeps the float button; "destroy" goes through
     * hideUber, which also hides the button and the dialog. Null and other values are ignored.
     */
    public void handleAction(String action) {
        if (action != null) {
            if (action.equals("dismiss")) {
                dismissUber();
            } else if(action.equals("destroy")) {
                hideUber();
            }
        }
    }

    /**
     * Builds the container for the uber's type first, then applies the uber's size, gravity and
     * on-load options to it.
     */
    public void openUber(Uber uber) {
        if (uber != null) {
            switch (uber.getType()) {
            case SLIDING_UBER:
                showSlidingLayer();
                setupSlidingUber(uber);
                break;
            case DIALOG:
                createDialog();
                setupDialog(uber);
                break;
            default:
                GodelTracker.getInstance().trackMessage("invalid uberType " + uber.getType());
                break;
            }
        }
    }

    /**
     * Only updates the stored uber; the layout changes when restoreUber or a sliding setup applies
     * it.
     */
    public void setGravity(int gravity) {
        if (uber != null && fragment != null) {
            uber.setGravity(gravity);
        }
    }

    /**
     * With tempMin, only the float button is shown. Otherwise the stored size, gravity and stickTo
     * are applied again and the uber is opened: a sliding layer only if closed, a dialog through
     * show().
     */
    public void restoreUber(boolean tempMin) {
        if (uber != null) {
            if (tempMin) {
                showFloatButton(uber);
            } else {
                if (uber.getType() == UberType.SLIDING_UBER && slidingLayer != null) {
                    View slideView = slidingLayer.getContent().findViewById(R.id.uber_view);
                    if (slideView != null) {
                        // The cast depends on uber_view in the menu layout having FrameLayout
                        // parameters.
                        FrameLayout.LayoutParams slideLp = (FrameLayout.LayoutParams) slideView.getLayoutParams();
                        slideLp.width = (int) uber.getWidth();
                        slideLp.height = (int) uber.getHeight();
                        slideLp.gravity = uber.getGravity();
                        slideView.setLayoutParams(slideLp);
                    }
                    slidingLayer.setStickTo(uber.getStickTo());

                    if (!slidingLayer.isOpened()) {
                        toggleSlidingLayer();
                    }
                } else if (uber.getType() == UberType.DIALOG) {
                    if(dialog != null) {
                        try {
                            // Width and height are the pixel values from applyDimensions or
                            // setDimensions; a failure is logged and the dialog stays as it was.
                            dialog.getWindow().setLayout((int) uber.width, (int) uber.height);
                            dialog.show();
                        } catch(Exception e) {
                            DortarixLogger.error(TAG, "Error in showUberDialog ", e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Accepts the two UberType value strings plus "float_button"; an unknown key or a container
     * not yet created gives false.
     */
    public boolean isUberShowing(String uberType){
        switch(uberType){
            case "sliding_uber" :
                if(slidingLayer != null){
                    return slidingLayer.isOpened();
                }
                break;
            case "dialog" :
                if(dialog != null) {
                    return dialog.isShowing();
                }
                break;
            case "float_button" :
                if(floatButton != null) {
                    return floatButton.getVisibility() == View.VISIBLE;
                }
                break;
            default :
                break;
        }
        return false;
    }

    /**
     * Inflates dortarix_uber_menu into the layer using the fragment's root view, registers
     * interactListener and attaches the layer to the host activity; stickTo starts at -1 until the
     * uber's own value is applied.
     */
    private void setupSlidingLayer(SlidingLayer slidingLayer, int width, int height) {
        slidingLayer.setStickTo(-1);
        slidingLayer.setShadowDrawable(R.drawable.dortarix_uber_sliding_menu_shadow);
        slidingLayer.setContentLayout(R.layout.dortarix_uber_menu, fragment.getRootView());
        slidingLayer.setOnInteractListener(interactListener);
        slidingLayer.attachTo(fragment.getHostActivity());
    }

    /**
     * Enables JavaScript and DOM storage, exposes an AcsInterface as "Gatekeeper", sets the uber
     * web view client and a progress-reporting chrome client, then loads the uber HTML asset.
     */
    public void setupWebView(DortarixWebView webView) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setDomStorageEnabled(true);

        webView.addJavascriptInterface(new AcsInterface(fragment), "Gatekeeper");
        webView.setWebViewClient(new UberWebViewClient(fragment));

        final int SDK_INT = android.os.Build.VERSION.SDK_INT;

        // Smooth transition is set only from API 11 up to, but not including, API 17.
        if(SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 && SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.getSettings().setEnableSmoothTransition(true);
        }

        if (SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // From API 11 the web view draws with a software layer.
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // If the "uber_pbar" flag is off, the bar is hidden and progress is ignored. Otherwise a
        // value below 100 shows a hidden bar and sets it, and 100 sets then hides it; for example
        // 40 shows the bar at 40, and 100 hides it.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                    if (progressBar == null) return;
                    if (!WebLabService.getInstance().isEnabled("uber_pbar")) {
                        if (progressBar.getVisibility() == View.VISIBLE) progressBar.setVisibility(View.GONE);
                        return;
                    }
                    if (newProgress < 100 && progressBar.getVisibility() == View.GONE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    progressBar.setProgress(newProgress);
                    if(newProgress == 100) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
        });

        String content = AssetService.getInstance().readFromFile(webView.getContext().getString(R.string.uber_html_filename), webView.getContext());
        // The asset base URL lets relative references in the uber page resolve under
        // assets/dortarix. "load_home" becomes the history URL.
        webView.loadDataWithBaseURL("file:///android_asset/dortarix/", content, "text/html", "UTF-8", "load_home");
        // Lets the page and the enclosing SlidingLayer share touch gestures.
        webView.setOnTouchListener(new DortarixWebViewSetup("UBER_WEBVIEW_SETUP"));
    }

    /**
     * The tag selects the behaviour, and only "UBER_WEBVIEW_SETUP" does anything. onTouch returns
     * false on every path, so the web view still handles each event itself.
     */
    private class DortarixWebViewSetup implements View.OnTouchListener {
        private String tag = "";

        DortarixWebViewSetup(String tag) {
            this.tag = tag;
        }

        public boolean onTouch(View v, MotionEvent event) {
            switch (tag) {
            case "UBER_WEBVIEW_SETUP":
                // On down, the layer is told not to intercept, and on up or cancel it may again.
                // On move, interception stays blocked only while the page can scroll left, so a
                // swipe at the left edge can reach the layer. On API 14 and lower, moves always
                // block it.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    setTouchIntercept(v, true);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    setTouchIntercept(v, false);
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        setTouchIntercept(v, v.canScrollHorizontally(-1));
                    } else {
                        setTouchIntercept(v, true);
                    }
                }
                break;
            default:
                return false;
            }
            return false;
        }
    }

    /**
     * Registered once when the dialog is created; only the "CREATE_UBER_DIALOG" tag is acted on.
     */
    private class DortarixDialogInterface implements DialogInterface.OnDismissListener {

        private String tag;

        DortarixDialogInterface(String tag) {
            this.tag = tag;
        }

        public void onDismiss(DialogInterface dialog) {
            switch (tag) {
            case "CREATE_UBER_DIALOG":
                if (uber == null) return;

                // Same escaped single-quoted callback as the sliding layer's onClose uses, so
                // pages get one format whichever way the uber closes.
                String cb = String.format("try { GK.onUberDismiss('%s') } catch(err){}", String.valueOf(uber.toJson()).replace("\\", "\\\\").replace("'", "\\'"));

                if (webView != null) {
                    fragment.injectJavascript(cb, webView);
                }
                if(fragment != null && fragment.getWebView() != null) {
                    fragment.injectJavascript(cb, fragment.getWebView());
                    // Only the dialog path marks the fragment as having had its uber dismissed.
                    fragment.setUberDismissed(true);
                }
                if (uber.isShowFButtonOnDismiss()) {
                    showFloatButton(uber);
                }
                break;
            default:
                break;
            }
        }
    }

    private void setTouchIntercept(View v, Boolean disAllowIntercept) {
        // Walks up the view hierarchy and asks every enclosing SlidingLayer not to intercept touches
        View itr = v;

        // The loop ends at the top of the view tree, where the parent is no longer a View, and
        // every SlidingLayer found on the way up is asked.
        while(itr.getParent() != null && itr.getParent() instanceof View) {
            if(itr.getParent() instanceof SlidingLayer) {
                itr.getParent().requestDisallowInterceptTouchEvent(disAllowIntercept);
            }
            itr = (View) itr.getParent();
        }
    }

    /**
     * Converts both values through fragment.toPixels and only stores them; restoreUber or a later
     * setup applies them to the layout.
     */
    public void setDimensions(int width, int height) {
        if (uber != null && fragment != null) {
            uber.setWidth(fragment.toPixels(width, false));
            uber.setHeight(fragment.toPixels(height, true));
        }
    }

    /**
     * Only stored on the uber; restoreUber passes it on to the sliding layer.
     */
    public void setStickTo(int which) {
        if (uber != null && fragment != null) {
            uber.setStickTo(which);
        }
    }

    /**
     * Does nothing while the fragment's state is FINISHING. Otherwise it sizes the dialog window
     * and, if showFButtonOnLoad is set, shows only the float button; with just showOnLoad it shows
     * the dialog, and with neither the dialog stays hidden.
     */
    public void setupDialog(Uber uber) {
        if (uber.getType() == UberType.DIALOG && DortarixBrowserFragment.currentState != DortarixBrowserFragment.state.FINISHING) {
            if(webView != null) {
                if(dialog != null) {
                    try {
                        dialog.getWindow().setLayout((int)uber.width, (int)uber.height);
                        if(uber.isShowFButtonOnLoad()) {
                            showFloatButton(uber);
                        } else if(uber.isShowOnLoad()) {
                            dialog.show();
                        }
                    }catch (Exception e){
                        GodelTracker.getInstance().trackMessage("Unable to set dimensions of dialog");
                    }
                } else {
                    GodelTracker.getInstance().trackMessage("slidingUber-null");
                }
            } else {
                GodelTracker.getInstance().trackMessage("slidingUberWebView-null");
            }
        }
    }

    /**
     * Applies the uber's pixel size and gravity to uber_view and its stickTo to the layer, then
     * opens the layer only if showOnLoad is set and it is closed.
     */
    public void setupSlidingUber(Uber uber) {
        if (uber.getType()== UberType.SLIDING_UBER) {
            if (webView != null) {
                if (slidingLayer != null) {
                    View slideView = slidingLayer.getContent().findViewById(R.id.uber_view);
                    if (slideView != null) {
                        FrameLayout.LayoutParams slideLp = (FrameLayout.LayoutParams) slideView.getLayoutParams();
                        slideLp.width = (int) uber.getWidth();
                        slideLp.height = (int) uber.getHeight();
                        slideLp.gravity = uber.getGravity();
                        slideView.setLayoutParams(slideLp);
                    }

                    slidingLayer.setStickTo(uber.getStickTo());

                    // showFButtonOnLoad takes precedence, so when both flags are set the uber
                    // starts minimised to the float button.
                    if(uber.isShowFButtonOnLoad()) {
                        showFloatButton(uber);
                    } else if (uber.isShowOnLoad() && !slidingLayer.isOpened()) {
                        toggleSlidingLayer();
                    }

                } else {
                    GodelTracker.getInstance().trackMessage("slidingUber-null");
                }
            } else {
                GodelTracker.getInstance().trackMessage("slidingUberWebView-null");
            }
        }
    }
}
