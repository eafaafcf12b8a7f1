/*
 * Describes one click-stream event as a Gson-mapped record whose fields are all nullable and
 * default to null, so a caller sets only the fields an event needs. Each field is tied to its JSON
 * key by its annotation. toString replaces the generated data-class text with a fixed prefix and
 * every field in declaration order.
 */
package com.obledex.pods.clickstream

import com.google.gson.annotations.SerializedName

data class ClickStreamEvent(
    @SerializedName("appVersion") val appVersion: Double? = null,
    @SerializedName("clientTimestamp") val clientTimestamp: Long? = null,
    @SerializedName("eventMetadata") val eventMetadata: HashMap<String, String>? = null,
    @SerializedName("id") val id: Int? = null,
    @SerializedName("journey") val journey: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("network") val network: String? = null,
    @SerializedName("s1") val s1: String? = null,
    @SerializedName("s2") val s2: String? = null,
    @SerializedName("s3") val s3: String? = null,
    @SerializedName("s4") val s4: String? = null,
    @SerializedName("s5") val s5: String? = null,
    @SerializedName("source") val source: String? = null,
    @SerializedName("userId") val userId: Int? = null,
    @SerializedName("v1") val v1: String? = null,
    @SerializedName("v2") val v2: String? = null,
    @SerializedName("v3") val v3: String? = null,
    @SerializedName("v4") val v4: String? = null,
    @SerializedName("v5") val v5: String? = null,
    @SerializedName("v6") val v6: String? = null,
    @SerializedName("v7") val v7: String? = null
) {

    /**
     * Only toString is overridden; equals, hashCode and copy are still generated from all
     * constructor properties.
     */
    override fun toString(): String {
        // The printed prefix is not the class name, so log searches must match this text. A field
        // added to the constructor shows up here only if it is also added by hand.
        return "JGClickStreamEvent(" +
                "appVersion=$appVersion, " +
                "clientTimestamp=$clientTimestamp, " +
                "eventMetadata=$eventMetadata, " +
                "id=$id, " +
                "journey=$journey, " +
                "name=$name, " +
                "network=$network, " +
                "s1=$s1, " +
                "s2=$s2, " +
                "s3=$s3, " +
                "s4=$s4, " +
                "s5=$s5, " +
                "source=$source, " +
                "userId=$userId, " +
                "v1=$v1, " +
                "v2=$v2, " +
                "v3=$v3, " +
                "v4=$v4, " +
                "v5=$v5, " +
                "v6=$v6, " +
                "v7=$v7)"
    }
}
