/*
 * Parses each text message from the audience stream as JSON. It forwards the message to
 * AudienceSdk's response processor only when its "action" equals one of four SmInAppEndpoint
 * paths, and otherwise just logs it. JSON parse failures are caught and logged at ERROR, so a
 * malformed message does not escape accept.
 */
package com.obledex.audience_sdk

import com.obledex.audience_sdk.AudienceSdk.LogLevel
import com.obledex.audience_sdk.c.SmInAppEndpoint
import io.reactivex.functions.Consumer
import org.json.JSONException
import org.json.JSONObject

//observing Audience Response
object ResponseSubscriber : Consumer<String> {
    override fun accept(data: String) {
        val threadId = Thread.currentThread().getId()
        AudienceSdk.log(LogLevel.DEBUG, "observeAudience is subscribed by thread Id:$threadId and response is:$data")
        try {
            val response = JSONObject(data)
            if (response.has("action")) {
                // org.json getString also converts non-string values, so {"action": 5} yields "5"
                // and falls to the unknown-action branch.
                val action: String = response.getString("action")
                if(action == SmInAppEndpoint.SMINAPPLIST.getPath()){
                    AudienceSdk.log(LogLevel.DEBUG, "Getting sm-inapp-list in response " + response.toString())
                    // The whole object is forwarded, action included, so subscribers tell the four
                    // kinds apart by that field.
                    AudienceSdk.forwardResponse(response)
                } else if (action == SmInAppEndpoint.SMINAPP.getPath()){
                    AudienceSdk.log(LogLevel.DEBUG, "Getting sm-inapp in response " + response.toString())
                    AudienceSdk.forwardResponse(response)
                } else if (action == SmInAppEndpoint.SMINAPPDELETE.getPath()){
                    AudienceSdk.log(LogLevel.DEBUG, "Getting sm-inapp-delete in response " + response.toString())
                    AudienceSdk.forwardResponse(response)
                } else if (action == SmInAppEndpoint.SMMISSIONSTATUS.getPath()){
                    AudienceSdk.log(LogLevel.DEBUG, "Getting sm-mission-status in response " + response.toString())
                    AudienceSdk.forwardResponse(response)
                } else {
                    // Unknown actions are dropped with only a DEBUG log, so they are silent at the
                    // default WARN level.
                    AudienceSdk.log(LogLevel.DEBUG, "Wrong value for action in response " + response.toString())
                }
            } else {
                AudienceSdk.log(LogLevel.DEBUG, "There is not action key in response " + response.toString())
            }
        } catch (e: JSONException){
            // Only the cause is logged, and it prints as null when the exception has none.
            AudienceSdk.log(LogLevel.ERROR, "Error while parsing response to JSON " + e.cause.toString())
        }
    }
}
