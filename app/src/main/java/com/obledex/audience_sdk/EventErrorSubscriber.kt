package com.obledex.audience_sdk

import com.obledex.audience_sdk.AudienceSdk.LogLevel
import f.c.k.d_2

object EventErrorSubscriber : d_2<Throwable> {
    /**
     * Only the cause is logged. A throwable without one logs "null".
     */
    override fun a(t: Throwable){
        AudienceSdk.log(LogLevel.ERROR, "Error while observing observeEvent " + t.cause.toString())
    }
}
