package com.obledex.audience_sdk.c

/** The class "CmInAppEndpoint"
 * is an enum class that defines two endpoints, each with its path:
 * @CMINAPPLIST
 * @CMINAPPDELETE
 */

internal enum class CmInAppEndpoint(private val path: String) {
    /**
     * Paths are fixed literals, so renaming a constant leaves its path unchanged.
     */
    CMINAPPLIST("cm-inapp-list"),
    CMINAPPDELETE("cm-inapp-delete");

    fun getPath(): String = path

}
