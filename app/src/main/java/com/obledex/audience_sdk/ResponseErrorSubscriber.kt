/*
 * Logs audience-stream errors at ERROR with the throwable's cause, printed as null when there is
 * none.
 */
package com.obledex.audience_sdk

import com.obledex.audience_sdk.AudienceSdk.LogLevel
import io.reactivex.functions.Consumer

object ResponseErrorSubscriber : Consumer<Throwable> {
    override fun accept(t: Throwable){
        AudienceSdk.log(LogLevel.ERROR, "Error while observing observeAudience " + t.cause.toString())
    }
}
