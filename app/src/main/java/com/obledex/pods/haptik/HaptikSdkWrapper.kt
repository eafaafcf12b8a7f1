/*
 * Keeps Haptik SDK setup in one singleton. init builds InitData from the plugin's arguments and
 * starts the SDK. register builds SignupData and holds it in memory. launch opens a conversation
 * with the stored data, and logout destroys the SDK. Because signUpData is lateinit, calling
 * launch before any register throws UninitializedPropertyAccessException.
 */
package com.obledex.pods.haptik

import ai.haptik.android.wrapper.sdk.HaptikSDK
import ai.haptik.android.wrapper.sdk.model.InitData
import ai.haptik.android.wrapper.sdk.model.SignupData
import android.content.Context
import android.util.Log
import org.json.JSONObject

object HaptikSdkWrapper {
    /**
     * Each register call replaces this, so only the latest registration is used.
     */
    private lateinit var signUpData: SignupData

    fun init(
        context: Context,
        initializeLanguage: String,
        enableTypingSuggestions: Boolean,
        composerPlaceholder: String,
        primaryColor: String,
        showHeader: Boolean,
    ) {

        val initializedData = InitData()
        initializedData.setPrimaryColor(primaryColor)
        initializedData.setComposerPlaceholder(composerPlaceholder)
        // The SDK takes a no-header flag, so showHeader is inverted: showHeader true sends false.
        initializedData.setNoHeader(!showHeader)
        initializedData.setInitializeLanguage(initializeLanguage)
        initializedData.setEnableTypingSuggestions(enableTypingSuggestions)
        HaptikSDK.init(context, initializedData)

        Log.v("JG HAPTIK :: ", "Initialised")
    }

    fun launch() {
        Log.v("JG HAPTIK :: ", "Launching")
        HaptikSDK.loadConversation(signUpData)
    }

    fun logout() {
        // signUpData is kept, so a later launch reuses the previous registration.
        HaptikSDK.destroy()
        Log.v("JG HAPTIK :: ", "Logout")
    }

    fun register(
        userId: String,
        userName: String,
        authToken: String,
        phoneNo: String,
        email: String,
        customProperties: HashMap<Any, Any>,
    ) {
        val registrationData = SignupData()
        registrationData.setAuthCode(authToken)
        registrationData.setAuthId(userId)
        registrationData.setEmail(email)
        registrationData.setMobileNo(phoneNo)
        registrationData.setSignupType("third_party")
        // JSONObject(Map) turns each map entry into a JSON field.
        registrationData.setCustomData(JSONObject(customProperties))
        registrationData.setUserName(userName)
        this.signUpData = registrationData
        Log.v("JG HAPTIK :: ","Registered")
    }
}
