/*
 * Holds one click-stream visit as a flat set of nullable, mutable properties whose JSON keys are
 * fixed by the @SerializedName annotations, so Gson maps each property to and from the key written
 * beside it. Every property defaults to null, so an instance can be created empty and filled in
 * field by field before it is serialized or logged.
 */
package com.obledex.pods.clickstream

import com.google.gson.annotations.SerializedName

/**
 * Because this is a data class with var properties, equals, hashCode and copy use all properties,
 * so changing a property after putting the object into a hash-based set or map changes its hash
 * and the entry can no longer be found.
 */
data class ClickStreamVisit(
    @SerializedName("appVersion")
    var appVersion: Double? = null,
    @SerializedName("channelId")
    var channelId: Int? = null,
    @SerializedName("clientTimestamp")
    var clientTimestamp: Long? = null,
    @SerializedName("creativeId")
    var creativeId: Int? = null,
    @SerializedName("deviceId")
    var deviceId: String? = null,
    @SerializedName("domain")
    var domain: String? = null,
    @SerializedName("googleAddId")
    var googleAddId: String? = null,
    @SerializedName("id")
    var id: Int? = null,
    @SerializedName("manufacturer")
    var manufacturer: String? = null,
    @SerializedName("model")
    var model: String? = null,
    @SerializedName("networkOp")
    var networkOp: String? = null,
    @SerializedName("networkType")
    var networkType: String? = null,

    @SerializedName("osName")
    var osName: String? = null,
    @SerializedName("osVersion")
    var osVersion: String? = null,
    @SerializedName("partnerId")
    var partnerId: Int? = null,
    @SerializedName("productId")
    var productId: Int? = null,
    @SerializedName("providerId")
    var providerId: String? = null,

    @SerializedName("refCode")
    var refCode: String? = null,
    @SerializedName("refURL")
    var refURL: String? = null,
    @SerializedName("serial")
    var serial: String? = null,
    @SerializedName("sessionId")
    var sessionId: String? = null,
    @SerializedName("uid")
    var uid: Int? = null,

    @SerializedName("userId")
    var userId: Int? = null,
    @SerializedName("utmCampaign")
    var utmCampaign: String? = null,

    @SerializedName("utmContent")
    var utmContent: String? = null,
    @SerializedName("utmMedium")
    var utmMedium: String? = null,

    @SerializedName("utmSource")
    var utmSource: String? = null,
    @SerializedName("utmTerm")
    var utmTerm: String? = null
)
{
    // Replaces the generated toString with a hand-written template that uses a fixed label and
    // lists the properties in declaration order; a property added to the constructor will not
    // appear in the output unless it is also added to this template.
    override fun toString(): String {
        return "JGClickStreamVisit(appVersion=$appVersion, channelId=$channelId, clientTimestamp=$clientTimestamp, creativeId=$creativeId, deviceId=$deviceId, domain=$domain, googleAddId=$googleAddId, id=$id, manufacturer=$manufacturer, model=$model, networkOp=$networkOp, networkType=$networkType, osName=$osName, osVersion=$osVersion, partnerId=$partnerId, productId=$productId, providerId=$providerId, refCode=$refCode, refURL=$refURL, serial=$serial, sessionId=$sessionId, uid=$uid, userId=$userId, utmCampaign=$utmCampaign, utmContent=$utmContent, utmMedium=$utmMedium, utmSource=$utmSource, utmTerm=$utmTerm)"
    }
}
