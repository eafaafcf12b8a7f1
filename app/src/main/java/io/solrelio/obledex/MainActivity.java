/*
 * Hosts the Flutter UI and passes push and deep link data from intents to Dart through one method
 * channel and one event channel. The launch intent's values are kept in a map until Dart pulls
 * them with getDeeplinkEvent. An intent that arrives while the activity runs is pushed straight to
 * the deeplink event sink, but only while Dart is listening. The method channel also returns the
 * advertising id, looked up on a background task. Taps on CleverTap notifications carry a
 * clevertap type and an extras bundle, which onNewIntent reports to CleverTap as a click.
 */
package io.solrelio.obledex;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.clevertap.android.sdk.CleverTapAPI;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.io.IOException;
import java.util.HashMap;

public class MainActivity extends FlutterActivity {
    /**
     * Dart must open a MethodChannel with this same name for getAAID and getDeeplinkEvent to reach
     * the handler below.
     */
    private String CHANNEL = "test_activity";
    private static MainActivity currentActivity;

    /**
     * Non-null only between Dart's onListen and onCancel on the deeplink channel; onNewIntent
     * pushes through it only during that window.
     */
    public EventChannel.EventSink deeplinkEvent = null;

    /**
     * Holds at most one pending set of intent values; addToMapFrom fills it and copyAndClearMap
     * empties it.
     */
    private final HashMap<String, String> map = new HashMap<>();

    /**
     * Clears old values first so only the newest intent is pending. The four extras are put even
     * when absent, as null values, so the map is never empty afterwards and the next
     * copyAndClearMap returns a map.
     */
    private void addToMapFrom(Intent intent){
        if(!map.isEmpty()){
            map.clear();
        }
        map.put("deep_link",intent.getStringExtra("deep_link"));
        map.put("uuid",intent.getStringExtra("uuid"));
        map.put("id",intent.getStringExtra("notificationId"));
        map.put("type",intent.getStringExtra("type"));
        // The path is added only for intent data with a non-empty path, e.g. a link whose path is
        // /offers gives uri_data_deep_link = "/offers".
        if(intent.getData()!=null && intent.getData().getPath()!=null && !intent.getData().getPath().isEmpty()){
            map.put("uri_data_deep_link",intent.getData().getPath());
        }
    }

    /**
     * Copies and then empties the map, so each set of values is delivered once; when nothing is
     * pending it returns null.
     */
    private HashMap<String, String> copyAndClearMap(){
        HashMap<String, String> copy = null;
        if(!map.isEmpty()){
            copy = new HashMap<>(map);
            map.clear();
        }

        return copy;
    }

    @Override
    public void configureFlutterEngine(io.flutter.embedding.engine.FlutterEngine flutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        new MethodChannel(flutterEngine.getDartExecutor(), CHANNEL).setMethodCallHandler(
                (call, result) -> {
                    if (call.method.equals("getAAID")) {
                        // Forwards getAAID's success or error to this call's own result.
                        getAAID(new MethodChannel.Result() {
                            @Override
                            public void success(Object value) {
                                result.success(value);
                            }

                            @Override
                            public void error(String code, String message, Object details) {
                                result.error(code, message, details);
                            }

                            @Override
                            public void notImplemented() {

                            }
                        });
                    } else if (call.method.equals("getDeeplinkEvent")) {
                        // Pull path for the launch intent stored in onCreate; a second call
                        // returns null because the map was cleared.
                        result.success(copyAndClearMap());
                    }
                }
        );

        new EventChannel(flutterEngine.getDartExecutor(), "deeplink").setStreamHandler(
                new EventChannel.StreamHandler() {
                    @Override
                    public void onListen(Object arguments, EventChannel.EventSink events) {
                        deeplinkEvent = events;
                    }

                    @Override
                    public void onCancel(Object arguments) {
                        // Ends the stream and drops the sink; until Dart listens again,
                        // onNewIntent neither pushes nor stores intent values.
                        if (deeplinkEvent != null) {
                            deeplinkEvent.endOfStream();
                            deeplinkEvent = null;
                        }
                    }
                }
        );
    }

    void getAAID(MethodChannel.Result  result) {
        // getAdvertisingIdInfo blocks on Google Play services and must not run on the main thread,
        // hence the AsyncTask; onPostExecute hands the id back on the main thread.
        new AsyncTask<Void, Void, String>(){
            @Override
            protected String doInBackground(Void... voids) {
                AdvertisingIdClient.Info advertisingIdInfo = null;
                try {
                    // If Play services is missing, needs repair, or the call throws IOException,
                    // the info stays null.
                    advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                String id = null;
                try {
                    // A null info makes getId throw NullPointerException, which is caught, so Dart
                    // receives null instead of an error.
                    id = advertisingIdInfo.getId();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                return id;
            }

            @Override
            protected void onPostExecute(String id) {
                result.success(id);
            }
        }.execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        com.clevertap.android.sdk.ActivityLifecycleCallback.register(getApplication());
        super.onCreate(savedInstanceState);
        currentActivity = this;
        Log.e("PUSH INTENT :: ", "onCreate");
        // The launch intent's values wait in the map for getDeeplinkEvent, because Dart may not be
        // listening on the event channel yet.
        if(getIntent()!=null){
            addToMapFrom(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.e("PUSH INTENT :: ", "onNewIntent");
        // Only intents with type clevertap and a cleverTapExtras bundle, as createContentIntent
        // builds on the CleverTap path, are reported as clicks; audience and action-button intents
        // lack the bundle.
        if(intent.getExtras() != null && !intent.getExtras().isEmpty() && intent.getExtras().get("type") != null && intent.getExtras().get("type").equals("clevertap") && intent.getExtras().get("cleverTapExtras") != null){
            Bundle data = (Bundle) intent.getExtras().get("cleverTapExtras");
            CleverTapAPI.getDefaultInstance(this).pushNotificationClickedEvent(data);
            Log.e("PUSH INTENT :: ", "tracked click on CT");
        }

        // When Dart is not listening, this intent's values are not stored and the map keeps
        // whatever was already pending.
        if(deeplinkEvent!=null){
            addToMapFrom(intent);
            deeplinkEvent.success(copyAndClearMap());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The check stops an older instance being destroyed after a newer one was created from
        // clearing the newer reference.
        if (currentActivity == this) {
            currentActivity = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
