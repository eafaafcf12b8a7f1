package com.obledex.audience_sdk

import com.obledex.audience_sdk.AudienceSdk.LogLevel
import e.c.b.b_2
import e.c.b.c_2
import e.c.b.i_2
import e.c.b.l_2
import f.c.k.d_2

//observing Audience Event
object EventSubscriber : d_2<b_2> {
    /**
     * This is attached only at DEBUG or VERBOSE. Each event is mapped to a readable label and
     * logged at DEBUG.
     */
    override fun a(data: b_2) {
        val thread: Thread = Thread.currentThread()
        val threadId = thread.getId()
        AudienceSdk.log(LogLevel.DEBUG, "observeEvent is subscribed by thread Id:$threadId")
        // The when is used as an expression with no else branch. Every nested when must list all
        // cases, so a new event or state subtype needs a branch here to compile.
        val message: String = when (data) {
            is b_2.a.a_2 -> {
                when (data.a()) {
                    is c_2.a.b_2 -> "On Lifecycle Start"
                    is c_2.a.c_3 -> "On Lifecycle Stop"
                    is c_2.a.a_2 -> "On Lifecycle Terminate"
                }
            }
            b_2.a.b_3 -> "On Lifecycle Terminate"

            is b_2.d_2.a -> {
                when (data.a()) {
                    is l_2.a.d_2 -> "On WebSocket Connection Opened"
                    is l_2.a.e_2 -> "On WebSocket Message Received"
                    is l_2.a.b_2 -> "On WebSocket Connection Closing"
                    is l_2.a.a_2 -> "On WebSocket Connection Closed"
                    is l_2.a.c_2 -> "On WebSocket Connection Failed"
                }
            }
            b_2.d_2.b_3 -> "On WebSocket Terminate"

            is b_2.c_2 -> {
                when (data.a()) {
                    is i_2.f_2 -> "WaitingToRetry"
                    is i_2.b_2 -> "\u23f3Connecting"
                    is i_2.a -> "Connected"
                    i_2.e_2 -> "\u23f3Disconnecting"
                    i_2.d_2 -> "Disconnected"
                    i_2.c_2 -> "Destroyed"
                }
            }

            b_2.b_3 -> "\u23f0 On Retry"
        }
        AudienceSdk.log(LogLevel.DEBUG, "Event: $message")
    }
}
