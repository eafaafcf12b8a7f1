/*
 * Holds one process-wide JSON config. initConfig loads it from the generated file at start.
 * renewInfo rebuilds it by fetching or reading a config script, evaluating it in a JS evaluator
 * and writing the result back to that file. Most accessors read one section of the current object
 * and swallow errors, falling back to null, true, 0 or empty lists. The white list, black list and
 * alert patterns are cached, and only setConfig clears those caches, so every path that replaces
 * the config must go through it. updatePiConfig and setFeaturesValue edit the live config in
 * place.
 */
package in.dortarix.godel.core;

import android.content.Context;
import android.os.AsyncTask;

import in.dortarix.godel.R;
import in.dortarix.godel.analytics.Event;
import in.dortarix.godel.analytics.GodelTracker;
import in.dortarix.godel.jseval.JsEvaluator;
import in.dortarix.godel.jseval.interfaces.JsCallback;
import in.dortarix.godel.jseval.interfaces.JsEvaluatorInterface;
import in.dortarix.godel.ui.DortarixBrowserFragment;
import in.dortarix.godel.util.EncryptionHelper;
import in.dortarix.godel.util.DortarixLogger;
import in.dortarix.godel.util.KeyValueStore;
import in.dortarix.godel.util.OtpUtil;
import in.dortarix.godel.util.SessionInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigService {

    /**
     * Class.toString yields "class " followed by the full class name, so every log tag carries
     * that prefix.
     */
    private static final String TAG = ConfigService.class.toString();
    /**
     * Created by getInstance and cleared only by resetSingleton.
     */
    private static ConfigService instance;

    /**
     * Guards arrays read from the config; a missing optional array comes back as Java null and
     * fails this check.
     */
    public static boolean isNotNull(JSONArray val) {
        return val != null && val != JSONObject.NULL;
    }

    /**
     * Starts as an empty object, so lookups fail softly before initConfig or renewWithJs installs
     * a real config; replaced only as a whole through setConfig.
     */
    private JSONObject config;

    /**
     * Cache for getWhiteListedLogs; null means not built yet for the current config.
     */
    private JSONArray whiteListedLogs = null;

    /**
     * Cache for getBlackListedLogs; null means not built yet for the current config.
     */
    private JSONArray blackListedLogs = null;

    /**
     * Last level reported by getCurrentLogLevel; starting at -1 makes the first successful read
     * fire an event unless the config itself holds -1.
     */
    private int currentLogLevel;

    /**
     * Null until renewInfo creates it; both the TTL lookup and storeConfigAsPreference depend on
     * it.
     */
    private KeyValueStore keyValueStore;

    /**
     * Read once at class load and read again by initConfig; renewInfo fetches from whatever value
     * it holds at that moment.
     */
    private static String remoteConfigPath = DortarixBrowserFragment.getRemoteConfigPath();

    public ConfigService() {
        config = new JSONObject();
        currentLogLevel = -1;
    }

    /**
     * Maps a url regex to an alert-text regex; null means not built for the current config.
     */
    private HashMap<Pattern, Pattern> suppressAlertPatterns;

    /**
     * Lazily compiles url/alertText regex pairs from suppress_js_alert.js_alert_object. The map is
     * assigned before parsing starts, so a missing section or a bad regex leaves an empty or
     * partial map. That map is kept until setConfig installs a new config.
     */
    private HashMap<Pattern, Pattern> buildSuppressAlertPatterns() {
        if (config != null) {
            if (suppressAlertPatterns == null) {
                try {
                    suppressAlertPatterns = new HashMap<Pattern, Pattern>();
                    JSONObject suppressAlertConfig = config.getJSONObject("suppress_js_alert");
                    if (OtpUtil.isNotNull(suppressAlertConfig)) {
                        JSONArray alertPatternArray = suppressAlertConfig.getJSONArray("js_alert_object");
                        if (alertPatternArray != null && alertPatternArray.length() > 0) {
                            for (int i = 0; i < alertPatternArray.length(); i++) {
                                // getString throws on a missing key instead of returning null, so
                                // an entry without url or alertText ends the loop through the
                                // catch and keeps the pairs added before it.
                                if ((alertPatternArray.getJSONObject(i).getString("url") != null)
                                        && (alertPatternArray.getJSONObject(i).getString("alertText") != null)) {
                                    // Pattern does not override equals, so two entries with the
                                    // same url regex become two separate keys and both are
                                    // checked.
                                    suppressAlertPatterns.put(
                                            Pattern.compile(alertPatternArray.getJSONObject(i).getString("url")),
                                            Pattern.compile(alertPatternArray.getJSONObject(i).getString("alertText")));
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    DortarixLogger.logException(TAG, "Exeption while getting SuppressAlterConfig", e);
                }
            }
        }
        return suppressAlertPatterns;
    }

    /**
     * Locks on the class object so concurrent first calls still create only one instance.
     */
    public static ConfigService getInstance() {
        synchronized (ConfigService.class) {
            if (instance == null) {
                instance = new ConfigService();
            }
            return instance;
        }
    }

    /**
     * Defaults to true and returns false only when keyboards_enabled and the named flag are both
     * true in keyboard_config and either one is false; a missing section or key throws and keeps
     * true.
     */
    public boolean checkKeyboardEnabled(String keyboardConfig) {
        boolean isKeyboardEnabled = true;
        if (config != null) {
            try {
                JSONObject keyboardConfigObject = config.getJSONObject("keyboard_config");
                // The event is built and tracked before the result is assigned, so a failing
                // getBoolean here skips the event and leaves the default true; e.g.
                // keyboards_enabled true and the flag false track "false" and return false.
                Event keyboardLog = new Event().setCategory(Event.Category.UI).setAction(Event.Action.INFO).setLabel(keyboardConfig)
                        .setValue((keyboardConfigObject.getBoolean("keyboards_enabled") && keyboardConfigObject.getBoolean(keyboardConfig)) + "");
                GodelTracker.getInstance().trackEvent(keyboardLog);

                isKeyboardEnabled = (keyboardConfigObject.getBoolean("keyboards_enabled") && keyboardConfigObject.getBoolean(keyboardConfig));
            } catch (Exception e) {
                DortarixLogger.logException(TAG, "Exception while getting keyboard config", e);
            }
        }
        return isKeyboardEnabled;
    }

    /**
     * Returns the black_list array from logging_level_config. It is cached only when found, so a
     * missing section is looked up again on every call.
     */
    public JSONArray getBlackListedLogs() {
        if (blackListedLogs == null) {
            JSONArray logs = new JSONArray();
            try {
                JSONObject logConfig = config.getJSONObject("logging_level_config");
                // A black_list that is not an array throws ClassCastException, which the catch
                // below absorbs, giving the empty list.
                logs = (JSONArray) logConfig.get("black_list");
                blackListedLogs = logs;
            } catch (Exception e) {
                // Missing logging config: return an empty list without caching it
            }
            return logs;
        }
        return blackListedLogs;
    }

    /**
     * Returns the live object, not a copy; setFeaturesValue writes through it.
     */
    public JSONObject getConfig() {
        return config;
    }

    /**
     * Null when the config has no trust_manager_config object; the failure is logged.
     */
    public JSONObject getConfigForTrustManager() {
        JSONObject trustManagerConfig = null;

        if (config != null) {
            try {
                trustManagerConfig = config.getJSONObject("trust_manager_config");
            } catch (Exception e) {
                DortarixLogger.logException(TAG, "Exception while getting trust_manager config", e);
            }
        }

        return trustManagerConfig;
    }

    /**
     * Null when the config has no waiting_dialog_config object; the failure is logged.
     */
    public JSONObject getConfigForWaitingDialog() {
        JSONObject waitingDialogConfig = null;

        if (config != null) {
            try {
                waitingDialogConfig = config.getJSONObject("waiting_dialog_config");
            } catch (Exception e) {
                DortarixLogger.logException(TAG, "Exception while getting waiting_dialog config", e);
            }
        }

        return waitingDialogConfig;
    }

    /**
     * optJSONObject returns null for a missing or non-object value without throwing, so this
     * returns null silently in that case.
     */
    public JSONObject getConfigLoseConditions() {
        JSONObject configLoseConditions = null;

        if (config != null) {
            try {
                configLoseConditions = config.optJSONObject("config_lose_conditions");
            } catch (Exception e) {
                DortarixLogger.logException(TAG, "Exception while getting config lose conitions", e);
            }
        }

        return configLoseConditions;
    }

    /**
     * Falls back to 0, which equals Constants.LogLevel.LEVEL_EVERYTHING, when the section or key
     * is missing. An event fires only when the level changes, so reads of 2, 2, 1 track events for
     * 2 and 1.
     */
    public int getCurrentLogLevel() {
        int valueToReturn = 0;

        try {
            JSONObject logConfig = config.getJSONObject("logging_level_config");
            valueToReturn = logConfig.getInt("log_level");

            if (valueToReturn != currentLogLevel) {
                currentLogLevel = valueToReturn;
                Event logLevelLog = new Event().setCategory(Event.Category.GODEL)
                        .setAction(Event.Action.INFO).setLabel("log_level_set").setValue(String.valueOf(valueToReturn));
                GodelTracker.getInstance().trackEvent(logLevelLog);
            }
        } catch (Exception e) {

        }
        return valueToReturn;
    }

    /**
     * Null only when config is null. A missing key gives an empty list, and a bad regex stops
     * compiling there, so ["a.*", "(", "b"] yields just [a.*].
     */
    public List<Pattern> getExcludeUrlsPatternList() {
        List<Pattern> excludeUrlsPatternList = null;
        if (config != null) {
            try {
                excludeUrlsPatternList = new LinkedList<Pattern>();
                JSONArray excludeUrlSet = config.getJSONArray("exclude_url_patterns");
                if (isNotNull(excludeUrlSet)) {
                    for (int i = 0; i < excludeUrlSet.length(); i += 1) {
                        excludeUrlsPatternList.add(Pattern.compile(excludeUrlSet.get(i).toString()));
                    }
                }
            } catch (JSONException e) {
                DortarixLogger.logException(TAG, "Json Exception while fetching excludeUrlPatterns from config", e);
            } catch (Exception e) {
                DortarixLogger.logException(TAG, "Exception while compiling patterns in excludeUrlPatterns from config", e);
            }
        }
        return excludeUrlsPatternList;
    }

    /**
     * Null when the key is missing or holds another type.
     */
    public JSONArray getJSONArray(String name) throws JSONException {
        return config.optJSONArray(name);
    }

    /**
     * Null when the key is missing or holds another type.
     */
    public JSONObject getJSONObject(String name) throws JSONException {
        return config.optJSONObject(name);
    }

    public JSONArray getWhiteListedLogs() {
        if (whiteListedLogs == null) {
            JSONArray logs = new JSONArray();
            try {
                JSONObject logConfig = config.getJSONObject("logging_level_config");
                // The same cast rule as for black_list applies; anything but an array throws and
                // yields the empty list.
                logs = (JSONArray) logConfig.get("white_list");
                whiteListedLogs = logs;
                // org.json accepts unquoted names and values, so this parses to
                // {"label":"log_level_set"}, the label getCurrentLogLevel tracks.
                JSONObject logLevelObject = new JSONObject("{label:log_level_set}");
                // This appends to the array held inside config, so config's own white_list also
                // gains the two entries.
                whiteListedLogs.put(logLevelObject);
                JSONObject godelInitliazedObject = new JSONObject("{label:godel_engine_initialized}");
                whiteListedLogs.put(godelInitliazedObject);
            } catch (Exception e) {
                // Missing logging config: return an empty list without caching it
            }
            return logs;
        }
        return whiteListedLogs;
    }

    /**
     * A missing file or bad JSON is logged and leaves the previous config in place, and
     * remoteConfigPath is then not refreshed either.
     */
    public void initConfig(Context ctx) {
        try {
            String configGenFilename = ctx.getString(R.string.config_gen_filename);
            String configJson = AssetService.getInstance().readFromFile(configGenFilename, ctx);
            // Going through setConfig rather than assigning directly drops the caches built from
            // the old config.
            setConfig(new JSONObject(configJson));
            remoteConfigPath = DortarixBrowserFragment.getRemoteConfigPath();
            String versionValue = config.optString("version");
            DortarixLogger.logInfo(TAG, "Config version:" + versionValue);

        } catch (Exception e) {
            DortarixLogger.logException(TAG, "Error when initializing config", e);
        }
    }

    /**
     * Background step: fetch the remote config into the remote cache, read it from local assets,
     * or skip fetching when remote download is disabled. On the UI thread, config_filename is read
     * and evaluated by renewWithJs. onFailureRunnable runs when fetching fails, the read or
     * evaluation throws before the callback, or the script's result is not JSON. onSuccessRunnable
     * runs only from the JS callback and only with a non-null config.
     */
    public void renewInfo(final boolean isRemoteAssetsDownloadEnabled,final String clientId, final Context ctx, final Runnable onSuccessRunnable,
                          final Runnable onFailureRunnable) {
        DortarixLogger.logDebug(TAG, "renew info called");
        // A new store is created on every renewal; the background TTL read and the success
        // callback both use it.
        keyValueStore = new KeyValueStore(ctx);


        // doInBackground runs on a worker thread and onPostExecute runs on the UI thread with its
        // Boolean result.
        new AsyncTask() {
            // Set only by the remote path, so a failed asset read reaches onPostExecute with ex
            // still null.
            Exception ex;
            String responseConfigText;

            @Override
            protected void onPostExecute(Object result) {
                Boolean isSuccess = (Boolean) result;
                DortarixLogger.logDebug(TAG, "renew info onPostExecute - " + isSuccess);
                if (isSuccess) {
                    try {
                        // The script is read again here even when the asset path loaded it in the
                        // background, so the background text is never what gets evaluated.
                        responseConfigText = AssetService.getInstance().readFromFile(ctx.getString(R.string.config_filename), ctx, !SessionInfo.getInstance().shouldUseLocalAssets(ctx));
                        renewWithJs(clientId, ctx, responseConfigText, new Runnable() {
                            public void run() {
                                DortarixLogger.logDebug(TAG, "config: " + config);
                                String versionValue = config.optString("version");
                                DortarixLogger.logInfo(TAG, "Config version:" + versionValue);
                                Event configVersionEvent = new Event().setAction(Event.Action.INFO).setCategory(Event.Category.CONFIG).setLabel("version").setValue(versionValue + "");
                                GodelTracker.getInstance().trackEvent(configVersionEvent);

                                // Always true in this callback, since renewWithJs calls it only
                                // after installing a parsed object.
                                if(config != null) {
                                    if(keyValueStore != null) {
                                        // Persists the TTLs from the new config; the next renewal
                                        // reads CONFIG_TTL_MILLISECONDS from the store.
                                        storeConfigAsPreference("CONFIG_TTL_MILLISECONDS");
                                        storeConfigAsPreference("REMOTE_ASSET_TTL_MILLISECONDS");
                                        storeConfigAsPreference("WEBLAB_PROBABLISTIC_STICKINESS_MILLISECONDS");
                                    }
                                    if (onSuccessRunnable != null) {
                                        onSuccessRunnable.run();
                                    }
                                }
                                DortarixBrowserFragment currentInstance = DortarixBrowserFragment.getCurrentFragment();
                                // Shows the on-screen display again after the config changes, but
                                // only when a fragment exists, has content and is not suppressed.
                                if(currentInstance != null && currentInstance.getOnScreenDisplayContent() != null && currentInstance.onScreenDisplaySuppressed == false) {
                                    DortarixBrowserFragment.getCurrentFragment().showOnScreenDisplay(DortarixBrowserFragment.getCurrentFragment().getOnScreenDisplayContent());
                                }
                            }
                        }, onFailureRunnable);
                    } catch (Exception e) {
                        DortarixLogger.logException(TAG, "There was an issue converting config.jsa to config.gen.jsa!", e);
                        if (onFailureRunnable != null) {
                            onFailureRunnable.run();
                        }
                    }
                } else {
                    DortarixLogger.logException(TAG, "There was an issue renewing the config!", ex);
                    if (onFailureRunnable != null) {
                        onFailureRunnable.run();
                    }
                }
            }

            @Override
            protected Boolean doInBackground(Object... arg) {
                DortarixLogger.logDebug(TAG, "renew info doInBackground");
                // When remote download is disabled this returns true without loading anything, so
                // onPostExecute evaluates whatever the config_filename read returns.
                if (isRemoteAssetsDownloadEnabled) {
                    if (SessionInfo.getInstance().shouldUseLocalAssets(ctx)) {
                        return loadConfigFromAssets(ctx.getString(R.string.config_filename), ctx);
                    } else {
                        try {
                            return loadConfigFromRemote(remoteConfigPath);
                        } catch (Exception e) {
                            DortarixLogger.logException(TAG, "Something went wrong when renewing.. ", e);
                            ex = e;
                            return false;
                        }
                    }
                } else {
                    DortarixLogger.logDebug(TAG, "isRemoteAssetsDownloadEnabled set to false by Merchant");
                    Event remoteAssetsPrefEvent = new Event().setValue("isRemoteAssetsDownloadEnabled set to false by Merchant").setLabel("merchant_pref").setCategory(Event.Category.GODEL);
                    GodelTracker.getInstance().trackEvent(remoteAssetsPrefEvent);
                    return true;
                }
            }

            // The TTL defaults to 30000 ms, 30 seconds, until a renewal has stored one. The
            // fetched content is discarded here; onPostExecute reads it back through AssetService.
            private boolean loadConfigFromRemote(String pathInfo) {
                DortarixLogger.logDebug(TAG, "renew info loadConfig");
                DortarixLogger.logDebug(TAG, "configTTL: " + keyValueStore.getLong("CONFIG_TTL_MILLISECONDS", 30000L));
                try {
                    RemoteAssetService.getInstance().getContent(pathInfo, ctx, keyValueStore.getLong("CONFIG_TTL_MILLISECONDS", 30000L));
                    return true;
                } catch (Exception e) {
                    DortarixLogger.logException(TAG, "Exception trying to read weblab config file: " + pathInfo, e);
                    ex = e;
                    return false;
                }
            }

            // Stores the text in responseConfigText, which onPostExecute overwrites before use.
            private Boolean loadConfigFromAssets(String fileName, Context ctx) {
                try {
                    DortarixLogger.logDebug(TAG, "Using config from assets.. ");
                    responseConfigText = AssetService.getInstance().readFromFile(fileName, ctx);
                    return true;
                } catch (Exception e) {
                    DortarixLogger.logException(TAG, "There is a problem in loading config from assets", e);
                    return false;
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Prepends the client variables to the config script and calls its getConfigString function. A
     * JSON result is encrypted and written to config_gen_filename, which initConfig reads on the
     * next start, and is then installed with setConfig. A null or "undefined" result falls back to
     * the stored generated file. A result that is not JSON runs onFailureRunnable.
     */
    public void renewWithJs(String clientId, final Context ctx, String js,
                            final Runnable onSuccessRunnable, final Runnable onFailureRunnable) {
        String jsTag = "renewWithJs";
        DortarixLogger.logDebug(TAG, jsTag + " called");

        // A new evaluator is created for each renewal.
        JsEvaluatorInterface evaluator = new JsEvaluator(ctx);

        DortarixLogger.logDebug(TAG, "Loading configJs:" + js);
        // Logs only the last quarter of the script; for a 100-character script substring(75) gives
        // the final 25 characters. A null js throws here, which renewInfo catches and turns into
        // onFailureRunnable.
        DortarixLogger.logDebug(TAG, "renewWithJs " + "Loading configJs:" + js.substring(js.length() * 3 / 4));

        // The id is used only in log lines.
        class AssetConfigCallback implements JsCallback {
            private String id;

            AssetConfigCallback(String id) {
                DortarixLogger.logDebug(TAG, "renewWithJs AssetConfigCallback - " + id);
                this.id = id;
            }

            @Override
            public void onResult(String result) {
                DortarixLogger.logDebug(TAG, "renewWithJs AssetConfigCallback onResult - " + result);
                DortarixLogger.logDebug(TAG, "Received value from js evaluation: "
                        + result + " for id: " + id);
                // A script whose function returns nothing comes back as the text "undefined",
                // which is handled like null.
                if (result != null && !result.equals("undefined")) {
                    try {
                        String encryptionVersion = ctx.getString(R.string.dortarix_encryption_version);
                        // The result is parsed before the encrypted file is written, so a parse
                        // failure leaves both the file and config unchanged.
                        JSONObject resultJson = new JSONObject(result);
                        // getBytes uses the platform default charset.
                        byte[] encryptedResult = EncryptionHelper.getInstance()
                                .encrypt(result.getBytes(), encryptionVersion);
                        String configFileName = ctx.getString(R.string.config_gen_filename);
                        AssetService.getInstance().writeToFile(configFileName, encryptedResult, ctx);
                        setConfig(resultJson);
                        // Called without a null check, so callers must pass a non-null
                        // onSuccessRunnable.
                        onSuccessRunnable.run();
                    } catch (JSONException e) {
                        DortarixLogger.logException(TAG, "Exception when parsing JSON for AssetConfigCallback id:" + id, e);
                        if (onFailureRunnable != null) {
                            onFailureRunnable.run();
                        }
                    }
                } else {
                    // If this stored file fails to parse, only a log line results and neither
                    // runnable runs.
                    try {
                        String configFileName = ctx.getString(R.string.config_gen_filename);
                        String configSting = AssetService.getInstance().readFromFile(configFileName, ctx, !SessionInfo.getInstance().shouldUseLocalAssets(ctx));
                        setConfig(new JSONObject(configSting));
                        onSuccessRunnable.run();
                        DortarixLogger.logWarning(TAG, "Reading stale config json");
                    } catch (JSONException e) {
                        DortarixLogger.logException(TAG, "Exception when parsing JSON from assets/internal storage", e);
                    }
                }
            }
        }

        // The variables are prepended so the script can read them as globals when getConfigString
        // runs.
        final String schemeScript = buildClientScript(clientId, ctx);
        evaluator.callFunction(schemeScript + js, new AssetConfigCallback(
                "config_js_eval"), "getConfigString");
    }

    /**
     * Clears the instance only when DortarixBrowserFragment.shouldResetSingletons is true; the next
     * getInstance then starts with an empty config.
     */
    public void resetSingleton() {
        if(DortarixBrowserFragment.shouldResetSingletons == true) {
        // Only the static reference is cleared; code still holding the old instance keeps its
        // config.
        instance = null;
        } else {
            DortarixLogger.logDebug(TAG, "Stopping reset singleton of Config Service");
        }
    }

    /**
     * Replaces the whole object and drops the cached white list, black list and alert patterns,
     * so they are built again from the new config.
     */
    public synchronized void setConfig(JSONObject json) {
        this.config = json;
        suppressAlertPatterns = null;
        whiteListedLogs = null;
        blackListedLogs = null;
    }

    /**
     * Walks a dotted featureName such as "a.b.c": it takes config.a, follows b, then puts key c
     * with the typed featureValue. A one-part name "a" skips the loop and writes key "a" inside
     * config.a. A missing step or an unknown valueType changes nothing.
     */
    public void setFeaturesValue(JSONObject piObject) {
        // A null piObject throws here, outside the try; updatePiConfig's catch absorbs it and
        // skips the remaining entries.
        String feature[] = piObject.optString("featureName").split("\\.");
        if (getInstance() != null) {
            try {
                JSONObject featureObject = getInstance().getConfig().optJSONObject(feature[0]);
                if (OtpUtil.isNotNull(featureObject)) {
                    for (int i = 1; i < (feature.length - 1); i++) {
                        featureObject = featureObject.optJSONObject(feature[i]);
                    }
                    if (OtpUtil.isNotNull(featureObject)) {
                        if (piObject.optString("valueType").equals("int")) {
                            featureObject.put(feature[feature.length - 1], piObject.optInt("featureValue"));
                        } else if (piObject.optString("valueType").equals("string")) {
                            featureObject.put(feature[feature.length - 1], piObject.optString("featureValue"));
                        } else if (piObject.optString("valueType").equals("double")) {
                            // optDouble gives NaN when featureValue is missing, and org.json's put
                            // rejects NaN with a JSONException, which the catch below logs.
                            featureObject.put(feature[feature.length - 1], piObject.optDouble("featureValue"));
                        } else if (piObject.optString("valueType").equals("long")) {
                            featureObject.put(feature[feature.length - 1], piObject.optLong("featureValue"));
                        } else if (piObject.optString("valueType").equals("boolean")) {
                            featureObject.put(feature[feature.length - 1], piObject.optBoolean("featureValue"));
                        }
                    }
                }
            } catch (Exception e) {
                DortarixLogger.logException(TAG, "Exception while getting json object from config", e);
            }
        }
    }

    public boolean shouldSuppressJsAlert(String url, String alertText) {
        // Called for its side effect of filling suppressAlertPatterns on first use after a config
        // change.
        buildSuppressAlertPatterns();
        if (suppressAlertPatterns != null) {
            Set<Entry<Pattern, Pattern>> patternSet = suppressAlertPatterns
                    .entrySet();
            Iterator<Entry<Pattern, Pattern>> itr = patternSet.iterator();
            while (itr.hasNext()) {
                Entry<Pattern, Pattern> entry = itr.next();
                if (entry.getKey().matcher(url).matches() && entry.getValue().matcher(alertText).matches()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Applies every feature object under pi_config[piKey] in order, so a later entry for the same
     * path overwrites an earlier one. The edits live only in the current object and are lost when
     * setConfig replaces it.
     */
    public void updatePiConfig(String piKey) {
        try {
            JSONObject piObject = config.optJSONObject("pi_config");
            if (OtpUtil.isNotNull(piObject)) {
                JSONArray feturesArray = piObject.optJSONArray(piKey);
                if (isNotNull(feturesArray)) {
                    if (feturesArray.length() > 0) {
                        for (int i = 0; i < feturesArray.length(); i++) {
                            setFeaturesValue(feturesArray.optJSONObject(i));
                        }
                    }
                }
            }
        } catch (Exception e) {
            DortarixLogger.logException(TAG, "Exception while getting PI config", e);
        }
    }

    /**
     * Builds global var declarations that the config script can read, each value between single
     * quotes; e.g. clientId "abc" gives var clientId = 'abc';. Backslashes and quotes in the client
     * id and the tracking params are escaped, so "o'k" gives 'o\'k'. Tracking params are emitted in
     * the map's iteration order.
     */
    private String buildClientScript(String clientId, Context ctx) {
        StringBuilder schemeScript = new StringBuilder();
        // String.valueOf turns a null clientId into the text null, giving var clientId = 'null';.
        schemeScript.append("var clientId = '" + String.valueOf(clientId).replace("\\", "\\\\").replace("'", "\\'") + "';");
        schemeScript.append("var dortarixDeviceId = '"
                + SessionInfo.getInstance().getDeviceId(ctx) + "';");
        schemeScript.append("var godelRemotesVersion = '"
                + SessionInfo.getInstance().getGodelRemotesVersion() + "';");
        schemeScript.append("var godelVersion = '"
                + SessionInfo.getInstance().getGodelVersion() + "';");
        schemeScript.append("var buildVersion = '"
                + SessionInfo.getInstance().getBuildVersion() + "';");

        Map<String, String> trackerParams = GodelTracker.getInstance().getTrackingParams();
        if (trackerParams != null) {
            Set<Entry<String, String>> trackerParamsEntrySet = trackerParams.entrySet();
            for (Iterator<Entry<String, String>> it = trackerParamsEntrySet.iterator(); it.hasNext(); ) {
                Entry<String, String> params = it.next();
                // Keys are inserted unchanged as JS identifiers.
                schemeScript.append("var " + params.getKey() + " = '" + String.valueOf(params.getValue()).replace("\\", "\\\\").replace("'", "\\'") + "';");
            }
            // Emitted without quotes, so the value is inserted as a JS expression, and a missing
            // entry becomes var device_location = null;. If the map holds device_location, this
            // line replaces the quoted copy emitted in the loop.
            schemeScript.append("var " + "device_location" + " = " + trackerParams.get("device_location") + ";");
        }

        return schemeScript.toString();
    }

    /**
     * Copies a numeric top-level config value into the store under the same key. A value getLong
     * cannot convert is logged and skipped, and a missing key leaves the stored value as it was.
     */
    private void storeConfigAsPreference(String key) {
        DortarixLogger.logDebug(TAG, "renew info storeConfigAsPreference");
        if (config.has(key)) {
            try {
                if (keyValueStore != null) {
                    keyValueStore.putLong(key, config.getLong(key));
                    DortarixLogger.logDebug(TAG, key + " stored preference is updated with value " + config.getLong(key));
                }
            } catch (JSONException e) {
                DortarixLogger.logException(TAG, "Unable to read " + key + " from rules", e);
            }
        } else {
            DortarixLogger.logDebug(TAG, key + " - key not present in rules config.");
        }
    }
}
