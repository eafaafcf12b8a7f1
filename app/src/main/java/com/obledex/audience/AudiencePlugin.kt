/*
 * Connects a Flutter app to AudienceSdk through one method channel and two event channels. Dart
 * calls set up and open the SDK connection, request in-app lists, acknowledge items and close the
 * connection. init subscribes to the SDK response stream, and dispatchAction routes each response
 * by its "action" field. Lists complete waiting getDataList results in arrival order, single
 * in-app messages go to the event stream and mission status objects go to the quest stream. Only
 * init subscribes, so no getDataList reply can arrive before init has run.
 */
package com.obledex.audience

import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.obledex.audience.callback.MainThreadCallback
import com.obledex.audience_sdk.AudienceSdk
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.EventChannel.StreamHandler
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.reactivex.disposables.Disposable
import org.json.JSONArray
import org.json.JSONObject

class AudiencePlugin : FlutterPlugin, MethodCallHandler {
    private lateinit var eventChannel: EventChannel
    private lateinit var questEventChannel: EventChannel
    /**
     * Set by onListen and cleared by onCancel; while it is null, in-app messages are dropped.
     */
    private var eventSink: EventSink? = null
    private var questEventSink: EventSink? = null
    private lateinit var dataChannel: MethodChannel
    /**
     * FIFO of unanswered getDataList results; every list that arrives takes the head, and a list
     * that arrives with the queue empty is discarded.
     */
    private val pendingResults = java.util.ArrayDeque<MainThreadCallback>()
    private var subscription: Disposable? = null
    private lateinit var context: Context

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // Kept for init, which casts its applicationContext to Application.
        context = flutterPluginBinding.applicationContext
        dataChannel = MethodChannel(
            flutterPluginBinding.binaryMessenger,
            "com.obledex.pods/audience/data"
        )
        eventChannel = EventChannel(
            flutterPluginBinding.binaryMessenger,
            "com.obledex.pods/audience/event"
        )
        questEventChannel = EventChannel(
            flutterPluginBinding.binaryMessenger,
            "com.obledex.pods/audience/quest_event"
        )
        dataChannel.setMethodCallHandler(this)
        // Each stream keeps only the latest listener's sink; a new onListen replaces the old one.
        eventChannel.setStreamHandler(object : StreamHandler {
            override fun onListen(arguments: Any?, events: EventSink?) {
                eventSink = events
            }

            override fun onCancel(arguments: Any?) {
                eventSink = null
            }
        })

        questEventChannel.setStreamHandler(object : StreamHandler {
            override fun onListen(arguments: Any?, events: EventSink?) {
                questEventSink = events
            }

            override fun onCancel(arguments: Any?) {
                questEventSink = null
            }
        })
    }

    /**
     * Detaching removes the handlers and the response subscription; the SDK connection stays open
     * until disconnect is called.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        dataChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        questEventChannel.setStreamHandler(null)
        subscription?.dispose()
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        // getDataList returns without replying; its result waits in pendingResults, and each list
        // that arrives completes the oldest waiting one.
        val pendingResult = MainThreadCallback(result)

        // getPlatformVersion replies through the raw result, and the other handled methods reply
        // through the wrapper.
        when (call.method) {
            "getPlatformVersion" -> result.success("Android " + Build.VERSION.RELEASE)
            "init" -> {
                // The arguments must be a map whose url, userId and token are Strings; a missing
                // key throws before success is reached.
                init(call.arguments())
                pendingResult.success(null)
            }

            "getDataList" -> {
                // Queued before the request is sent, so the reply that comes back through
                // dispatchAction finds it waiting.
                pendingResults.add(pendingResult)
                fetchDataList()
            }
            "acknowledge" -> {
                // Replies as soon as the delete request is issued, not when the server confirms
                // it; dispatchAction ignores "sm-inapp-delete" responses.
                acknowledge(call.arguments())
                pendingResult.success(null)
            }


            "disconnect" -> {
                disconnect()
                pendingResult.success(null)
            }

            else -> result.notImplemented()
        }
    }

    private fun disconnect() {
        // After the connection closes and the subscription is disposed, responses stop, and any
        // getDataList results still queued stay unanswered.
        AudienceSdk.closeConnection()
        subscription?.dispose()
    }

    private fun acknowledge(arguments: Map<String, Any>) {
        val id = arguments["trackingId"] as String
        AudienceSdk.requestInAppDelete(id, true)
    }

    private fun init(arguments: Map<String, Any>) {
        AudienceSdk.setServerUrl(arguments["url"] as String)
        // The log level is fixed at DEBUG whatever the arguments contain.
        AudienceSdk.setLogLevel(AudienceSdk.LogLevel.DEBUG)
        AudienceSdk.initializeConnection(
            context.applicationContext as Application,
            "jwr",
            arguments["userId"] as String,
            arguments["token"] as String
        )
        Log.v(
            "AUDIENCE SDK", "url: " + arguments["url"] + ", userId: " + arguments["userId"]
        )
        // Kept so disconnect can dispose it; a second init disposes the first one's.
        subscription?.dispose()
        // Every response the processor emits goes to dispatchAction; the senders post to the main
        // looper before they touch channel results or sinks.
        subscription = AudienceSdk.getAudienceResponseProcessor()
            .subscribe { res -> dispatchAction(res) }
    }

    private fun dispatchAction(res: JSONObject) {
        // getString throws when "action" is missing, and actions not listed below do nothing.
        val action = res.getString("action")
        when (action) {
            "sm-inapp-list" -> sendDataList(res.getJSONArray("data"))
            "sm-inapp-delete" -> {}

            "sm-inapp" -> sendInApp(res.getJSONObject("data"))
            "sm-mission-status" -> sendMissionStatus(res.getJSONObject("data"))
        }
    }

    private fun fetchDataList() {
        AudienceSdk.requestInAppList()
    }

    private fun sendDataList(data: JSONArray) {
        Handler(Looper.getMainLooper()).postDelayed({
            val gson = GsonBuilder().disableHtmlEscaping().create()
            // If no getDataList call is waiting, poll yields null and this list is lost.
            pendingResults.poll()?.success(gson.toJson(JsonParser.parseString(data.toString())))
        }, 20)
    }

    private fun sendInApp(message: JSONObject) {
        Handler(Looper.getMainLooper()).postDelayed({
            val gson = GsonBuilder().disableHtmlEscaping().create()
            // The sink is checked when the delayed post runs, 20 ms after arrival, so a listener
            // cancelled in between gets nothing.
            if (eventSink != null) eventSink!!.success(gson.toJson(JsonParser.parseString(message.toString())))
        }, 20)
    }

    private fun sendMissionStatus(status: JSONObject?) {
        Handler(Looper.getMainLooper()).postDelayed({
            // Sent with JSONObject.toString, not through Gson, so escaping follows org.json rules;
            // a null status is sent as null.
            if (questEventSink != null) questEventSink!!.success(status?.toString())
        }, 20)
    }
}
