/*
 * A single-entry SharedPreferences store for an analytic cookie string, kept in a file named after
 * the app package. init must run before set or get, because pref is lateinit and throws when it is
 * read uninitialized.
 */
package com.vallalio.jg_clickstream_temp.clickstream.helper

import android.content.Context
import android.content.SharedPreferences

object AnalyticCookieStore {
    private lateinit var pref: SharedPreferences

    /** The store itself, for the callers that reach it as AnalyticCookieStore.instance. */
    val instance: AnalyticCookieStore get() = this

    fun init(context: Context) {
        pref = context.getSharedPreferences("jg_cs_${context.packageName}", Context.MODE_PRIVATE)
    }

    /**
     * apply writes asynchronously; passing null removes the key, so get then returns null.
     */
    fun setAnalyticCookie(value: String?) {
        pref.edit().putString("analytic_cookie", value).apply()
    }

    fun getAnalyticCookie(): String? = pref.getString("analytic_cookie", null)
}
