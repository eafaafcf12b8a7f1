/*
 * Turns each Scarlet event from the socket's event stream into a short label and logs it at DEBUG,
 * along with the id of the handling thread. Events are matched by kind: lifecycle state changes,
 * websocket events, connection state changes, terminations and retries.
 */
package com.obledex.audience_sdk

import com.obledex.audience_sdk.AudienceSdk.LogLevel
import com.tinder.scarlet.Event
import com.tinder.scarlet.Lifecycle
import com.tinder.scarlet.State
import com.tinder.scarlet.WebSocket
import io.reactivex.functions.Consumer

//observing Audience Event
object EventSubscriber : Consumer<Event> {
    override fun accept(data: Event) {
        val threadId = Thread.currentThread().getId()
        AudienceSdk.log(LogLevel.DEBUG, "observeEvent is subscribed by thread Id:$threadId")
        // The when is an expression over sealed types, so it must cover every case; an unhandled
        // event kind fails to compile here instead of falling through.
        val message: String = when (data) {
            is Event.OnLifecycle.StateChange<*> -> {
                // The Destroyed state and the Terminate object below both log "On Lifecycle
                // Terminate", so the log does not tell them apart.
                when (data.state) {
                    is Lifecycle.State.Started -> "On Lifecycle Start"
                    is Lifecycle.State.Stopped -> "On Lifecycle Stop"
                    is Lifecycle.State.Destroyed -> "On Lifecycle Terminate"
                }
            }
            Event.OnLifecycle.Terminate -> "On Lifecycle Terminate"

            is Event.OnWebSocket.Event<*> -> {
                when (data.event) {
                    is WebSocket.Event.OnConnectionOpened<*> -> "On WebSocket Connection Opened"
                    is WebSocket.Event.OnMessageReceived -> "On WebSocket Message Received"
                    is WebSocket.Event.OnConnectionClosing -> "On WebSocket Connection Closing"
                    is WebSocket.Event.OnConnectionClosed -> "On WebSocket Connection Closed"
                    is WebSocket.Event.OnConnectionFailed -> "On WebSocket Connection Failed"
                }
            }
            Event.OnWebSocket.Terminate -> "On WebSocket Terminate"

            is Event.OnStateChange<*> -> {
                when (data.state) {
                    is State.WaitingToRetry -> "WaitingToRetry"
                    is State.Connecting -> "\u23f3Connecting"
                    is State.Connected -> "Connected"
                    // These three states are singletons matched by equality, while the other
                    // states carry data and are matched with is.
                    State.Disconnecting -> "\u23f3Disconnecting"
                    State.Disconnected -> "Disconnected"
                    State.Destroyed -> "Destroyed"
                }
            }

            Event.OnRetry -> "\u23f0 On Retry"
        }
        AudienceSdk.log(LogLevel.DEBUG, "Event: $message")
    }
}
