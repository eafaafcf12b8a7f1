/*
 * Flutter plugin that bridges a named method channel to the static ClickStreamAnalytics API.
 * onAttachedToEngine creates the channel, registers this object as its handler and stores the
 * application context. onMethodCall then picks an action by method name, unpacks the arguments
 * with casts, calls ClickStreamAnalytics and replies with success. Handlers that use the context
 * depend on onAttachedToEngine having run, and onDetachedFromEngine unregisters the handler.
 */
package com.obledex.jg_clickstream

import android.content.Context
import android.os.Build
import com.appinfo.android.version.util.Version
import com.vallalio.jg_clickstream_temp.clickstream.analytics.ClickStreamAnalytics
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/** Flutter plugin that passes the channel's method calls on to ClickStreamAnalytics */

class JgClickstreamPlugin : FlutterPlugin, MethodCallHandler {

    private lateinit var channel : MethodChannel
    /**
     * Application context from the engine binding, used by initialize, getAppVersion,
     * stopAnalytics and startAnalytics.
     */
    private lateinit var context : Context

    private fun trackEvent(event: Map<String, Any>){
        io.flutter.Log.d("JG_EVENT", "EVENT TRIGGERED")
        // toString on a missing key gives the text "null", so a missing name, source or journey is
        // passed on rather than rejected.
        val name = event["name"].toString()
        val source = event["source"].toString()
        val journey = event["journey"].toString()
        // Safe cast gives null when properties is absent or not a HashMap; the entry types are not
        // checked at runtime because of type erasure.
        val properties = event["properties"] as? HashMap<String, String>
        ClickStreamAnalytics.addEvent(name, source, journey, properties)
    }

    private fun trackEventImmediate(event: Map<String, Any>){
        io.flutter.Log.d("JG_EVENT", "EVENT TRIGGERED")
        val name = event["name"].toString()
        val source = event["source"].toString()
        val journey = event["journey"].toString()
        val properties = event["properties"] as? HashMap<String, String>
        // userId is optional, but a present value that is not an Int throws a ClassCastException.
        val userId = if (event["userId"] != null) event["userId"] as Int else null
        ClickStreamAnalytics.addEventImmediately(name, source, journey, properties, userId)
    }

    private fun initialize(args: Map<String, Any>){
        io.flutter.Log.d("JG_INIT", "INITIALIZE JG")

        val url = args["url"].toString()
        // Each hard cast below throws when its key is missing or has a different type, so the map
        // must hold every key with these types.
        val enable = args["enable"] as Boolean
        val timeout = args["timeout"] as Int
        val delay = args["delay"] as Int
        val retryLimit = args["retryLimit"] as Int
        val flushQueue = args["flushQueue"] as Boolean
        val looping = args["looping"] as Boolean
        val token = args["token"].toString()
        val productId = args["productId"] as Int
        val domain = args["domain"].toString()
        val channelId = args["channelId"] as Int
        val refUrl = args["refURL"].toString()
        val refCode = args["refCode"].toString()
        val analyticCookie = args["analyticCookie"].toString()
        // flushQueue is passed before retryLimit here, in a different order from how they are read
        // above.
        ClickStreamAnalytics.initialize(
            context,
            url,
            enable,
            timeout,
            delay,
            flushQueue,
            retryLimit,
            looping,
            token,
            productId,
            domain,
            channelId,
            refUrl,
            refCode,
            analyticCookie
        )
    }
    private fun setConfig(args: Map<String, Any>){
        io.flutter.Log.d("JG_INIT", "SET CONFIG JG")
        val delay = args["delay"] as Int
        val retryLimit = args["retryLimit"] as Int
        val flushQueue = args["flushQueue"] as Boolean
        // Arguments go in the order delay, flushQueue, retryLimit, matching the middle of the
        // initialize call.
        ClickStreamAnalytics.configureRetry(delay, flushQueue, retryLimit)
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // The Dart side must use this exact channel name, or its calls never reach this handler.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.obledex.pods/jg_clickstream/data")
        channel.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        // Unknown or missing method names get no reply
        when(call.method){
            "init" -> {
                // The type argument of arguments() is inferred from initialize's parameter, so a
                // non-map payload fails there.
                initialize(call.arguments())
                result.success(null)
            }
            "setIsEnable" -> {
                // The payload must be a bare Boolean, not a map.
                ClickStreamAnalytics.setSyncEnabled(call.arguments<Any>() as Boolean)
                result.success(null)
            }
            "setUser" -> {
                ClickStreamAnalytics.setUserId(call.arguments<Any>() as Int)
                result.success(null)
            }
            "addEvent" -> {
                trackEvent(call.arguments())
                result.success(null)
            }
            "addEventImmediate" -> {
                trackEventImmediate(call.arguments())
                result.success(null)
            }
            "setConfig" -> {
                setConfig(call.arguments())
                result.success(null)
            }
            "setExtraProperties" -> {
                ClickStreamAnalytics.setUtmParams(call.arguments<Any>() as HashMap<String, Any>)
                result.success(null)
            }
            "getPlatformVersion" -> {
                // For example, a device whose release string is "14" replies "Android 14".
                result.success("Android ${Build.VERSION.RELEASE}")
            }
            "getAppVersion" -> {
                result.success(Version.getVersion(context))
            }
            "stopAnalytics" -> {
                ClickStreamAnalytics.stopSync(context)
                result.success(null)
            }
            "startAnalytics" -> {
                ClickStreamAnalytics.scheduleSync(context)
                result.success(null)
            }
            "logout" -> {
                ClickStreamAnalytics.reset()
                result.success(null)
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Clears the handler, so this instance stops receiving calls from the channel.
        channel.setMethodCallHandler(null)
    }
}
