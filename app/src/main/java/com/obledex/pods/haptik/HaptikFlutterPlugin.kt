/*
 * Bridges a Flutter method channel to HaptikSdkWrapper. attach stores a context and makes this
 * object the handler for "com.obledex.pods/haptik/data". onMethodCall routes "init", "launch",
 * "logout", "register" and "dispose", answering success(null) after each and notImplemented for
 * other names. Order matters: init needs a context from attach or attachActivity, and launch uses
 * what register stored, so register must run before launch. The event-channel, activity and intent
 * callbacks do nothing.
 */
package com.obledex.pods.haptik

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import com.obledex.pods.PodPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

class HaptikFlutterPlugin : MethodChannel.MethodCallHandler, EventChannel.StreamHandler, PodPlugin, PluginRegistry.NewIntentListener {
    /**
     * attach sets this. attachActivity fills it only while it is still null, so an earlier context
     * is kept.
     */
    private var appContext: Context? = null
    /**
     * Assigned only in attach, so dispose must not run before attach.
     */
    private lateinit var dataChannel: MethodChannel

    private fun initialize(argMap: Map<String, Any?>) {
        val context = this.appContext
        // Without a context, init logs and returns, but onMethodCall still answers success.
        if (context == null) {
            Log.v("JG HAPTIK", "Application Instance is null")
            return
        }
        val applicationContext = context.applicationContext
        // Missing keys fall back to these defaults. toBoolean is true only for "true" in any case,
        // so "yes" gives false rather than the default true.
        val primary_color = argMap["primaryColor"]?.toString() ?: "#650403"
        val composer_placeholder = argMap["composerPlaceholder"]?.toString() ?: "Type message...."
        val enable_typing_suggestions = argMap["enableTypingSuggestions"]?.toString()?.toBoolean() ?: true
        val initialize_language = argMap["initializeLanguage"]?.toString() ?: "en"
        val show_header = argMap["showHeader"]?.toString()?.toBoolean() ?: true
        HaptikSdkWrapper.init(
            applicationContext,
            initialize_language,
            enable_typing_suggestions,
            composer_placeholder,
            primary_color,
            show_header
        )
        Log.v("JG HAPTIK", "Haptik Initialized")
    }

    private fun handleRegister(argMap: Map<String, Any?>) {
        // Missing values become empty strings, never null.
        val userId = argMap["userId"]?.toString() ?: ""
        val userName = argMap["userName"]?.toString() ?: ""
        val mobileNo = argMap["phoneNo"]?.toString() ?: ""
        val email = argMap["email"]?.toString() ?: ""
        val authToken = argMap["authToken"]?.toString() ?: ""
        // A missing or non-map value becomes an empty map.
        val customProperties = (argMap["customProperties"] as? HashMap<Any, Any>) ?: HashMap()
        HaptikSdkWrapper.register(userId, userName, authToken, mobileNo, email, customProperties)
    }

    override fun dispose() {
        this.dataChannel.setMethodCallHandler(null)
    }

    override fun attach(messenger: BinaryMessenger?, context: Context) {
        this.appContext = context
        val channel = MethodChannel(messenger, "com.obledex.pods/haptik/data")
        this.dataChannel = channel
        channel.setMethodCallHandler(this)
    }

    /**
     * This is a fallback context source used when attach has not already set one.
     */
    override fun attachActivity(activity: Activity?) {
        if (this.appContext == null) {
            this.appContext = activity?.applicationContext
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when(call.method) {
            "init" -> {
                initialize(call.arguments<Map<String, Any?>>())
                result.success(null)
            }
            "launch" -> {
                HaptikSdkWrapper.launch()
                result.success(null)
            }
            "logout" -> {
                HaptikSdkWrapper.logout()
                result.success(null)
            }
            "register" -> {
                handleRegister(call.arguments<Map<String, Any?>>())
                result.success(null)
            }
            "dispose" -> {
                // Clears this channel's handler, so this reply is still sent but later calls on
                // the channel reach no handler.
                dispose()
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    override fun onActivityBound(binding: ActivityPluginBinding?) {}
    override fun onActivityDetached(activity: Activity?) {}
    override fun onActivityUnbound(binding: ActivityPluginBinding?) {}
    override fun onCancel(arguments: Any?) {}
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {}
    override fun onNewIntent(intent: Intent?): Boolean = false
}
