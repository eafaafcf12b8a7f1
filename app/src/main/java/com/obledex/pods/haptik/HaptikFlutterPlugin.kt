package com.obledex.pods.haptik

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import com.obledex.pods.PodPlugin
import f.b.c.a.b_2
import f.b.c.a.c_2
import f.b.c.a.i_2
import f.b.c.a.j_2
import f.b.c.a.m

class HaptikFlutterPlugin : j_2.c_2, c_2.d_2, PodPlugin, m {
    private var appContext: Context? = null
    private lateinit var _dataChannel: j_2

    /**
     * Without an attached context this returns without initialising, yet the "init" call still
     * reports success.
     */
    private fun initialize(argMap: Map<String, Any?>) {
        val context = this.appContext
        if (context == null) {
            Log.v("JG HAPTIK", "Application Instance is null")
            return
        }
        // Passes the application context rather than an activity context to the SDK.
        val applicationContext = context.applicationContext
        val primary_color = argMap["primaryColor"]?.toString() ?: "#650403"
        val composer_placeholder = argMap["composerPlaceholder"]?.toString() ?: "Type message...."
        // Only the text "true" (any case) gives true, so a present value like "yes" gives false.
        // An absent key gives true.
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
        // Missing keys become empty strings instead of failing the call.
        val userId = argMap["userId"]?.toString() ?: ""
        val userName = argMap["userName"]?.toString() ?: ""
        val mobileNo = argMap["phoneNo"]?.toString() ?: ""
        val email = argMap["email"]?.toString() ?: ""
        val authToken = argMap["authToken"]?.toString() ?: ""
        // The cast checks only the map class. A map of another class falls back to an empty map.
        val customProperties = (argMap["customProperties"] as? HashMap<Any, Any>) ?: HashMap()
        HaptikSdkWrapper.register(userId, userName, authToken, mobileNo, email, customProperties)
    }

    override fun dispose() {
        this._dataChannel.e(null)
    }

    override fun attach(binding: b_2?, context: Context) {
        this.appContext = context
        val channel = j_2(binding, "com.obledex.pods/haptik/data")
        this._dataChannel = channel
        channel.e(this)
    }

    /**
     * A context from attach() takes precedence. The activity's context is used only if none was
     * set.
     */
    override fun attachActivity(activity: Activity?) {
        if (this.appContext == null) {
            this.appContext = activity?.applicationContext
        }
    }

    override fun v(call: i_2, result: j_2.d_2) {
        when(call.a) {
            "init" -> {
                initialize(call.b<Map<String, Any?>>())
                result.a(null)
            }
            "launch" -> {
                HaptikSdkWrapper.launch()
                result.a(null)
            }
            "logout" -> {
                HaptikSdkWrapper.logout()
                result.a(null)
            }
            "register" -> {
                handleRegister(call.b<Map<String, Any?>>())
                result.a(null)
            }
            "dispose" -> {
                dispose()
            }
        }
    }

    override fun onActivityBound(binding: io.flutter.embedding.engine.i.c.c_2?) {}
    override fun onActivityDetached(activity: Activity?) {}
    override fun onActivityUnbound(binding: io.flutter.embedding.engine.i.c.c_2?) {}
    override fun h(arguments: Any?) {}
    override fun f(arguments: Any?, events: c_2.b_2?) {}
    override fun c(intent: Intent?): Boolean = false
}
