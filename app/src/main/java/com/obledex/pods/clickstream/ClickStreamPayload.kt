/*
 * Groups a list of click-stream events with one visit record into a single Gson-mapped body.
 */
package com.obledex.pods.clickstream

import com.google.gson.annotations.SerializedName

data class ClickStreamPayload(
    @SerializedName("events") val events: List<ClickStreamEvent>,
    @SerializedName("visit") val visit: ClickStreamVisit
) {
    /**
     * The events list prints each event through its own toString.
     */
    override fun toString(): String {
        return "JGClickStreamPayload(" +
                "events=$events, " +
                "visit=$visit)"
    }
}
