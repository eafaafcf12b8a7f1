package com.obledex.audience_sdk.c

import com.tinder.scarlet.Event
import com.tinder.scarlet.ws.Receive
import com.tinder.scarlet.ws.Send
import io.reactivex.Flowable

/** In-app data source.
 * @observeEvent returns a stream of connection events
 * @observeAudience returns a stream of strings
 * @send takes a string and returns a boolean
 */

interface InAppDataSource {

    @Receive
    fun observeEvent(): Flowable<Event>
    @Receive
    fun observeAudience(): Flowable<String>

    /**
     * Sends a text frame, unlike the stream-returning members above.
     */
    @Send
    fun send(message: String): Boolean
}
