package com.obledex.audience_sdk.c

/** SmInAppEndpoint, enum class:
 * defines endpoints, each with its path.
 * @SMINAPPLIST
 * @SMINAPP
 * @SMINAPPDELETE
 * @SMMISSIONSTATUS
 */


internal enum class SmInAppEndpoint(private val path: String) {
    SMINAPPLIST("sm-inapp-list"),
    SMINAPP("sm-inapp"),
    SMINAPPDELETE("sm-inapp-delete"),
    SMMISSIONSTATUS("sm-mission-status");

    /**
     * The path comes from the constructor literal, not from the constant name.
     */
    fun getPath(): String = path
}
