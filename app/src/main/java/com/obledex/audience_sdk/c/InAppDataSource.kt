package com.obledex.audience_sdk.c

import com.tinder.scarlet.Event
import com.tinder.scarlet.ws.Receive
import com.tinder.scarlet.ws.Send
import io.reactivex.Flowable

/** In-app data source.
 * @getUser returns a stream
 * @getToken returns a stream of strings
 * @hasAccess takes a string and returns a boolean
 */

interface InAppDataSource {

    @Receive
    fun getUser(): Flowable<Event>
    @Receive
    fun getToken(): Flowable<String>

    /**
     * A synchronous check, unlike the stream-returning members above.
     */
    @Send
    fun hasAccess(permission: String): Boolean
}
