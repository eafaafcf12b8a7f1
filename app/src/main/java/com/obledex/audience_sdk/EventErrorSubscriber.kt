/*
 * Logs event-stream errors at ERROR with the throwable's cause, which prints as null when absent.
 */
package com.obledex.audience_sdk

import com.obledex.audience_sdk.AudienceSdk.LogLevel
import io.reactivex.functions.Consumer

object EventErrorSubscriber : Consumer<Throwable> {
    override fun accept(t: Throwable){
        AudienceSdk.log(LogLevel.ERROR, "Error while observing observeEvent " + t.cause.toString())
    }
}
