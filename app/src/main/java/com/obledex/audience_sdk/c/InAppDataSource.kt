package com.obledex.audience_sdk.c

import io.reactivex.Flowable

/** In-app data source.
 * @getUser returns a stream
 * @getToken returns a stream of strings
 * @hasAccess takes a string and returns a boolean
 */

interface InAppDataSource {

    @e.c.b.t.a
    fun getUser(): Flowable<e.c.b.b_2>
    @e.c.b.t.a
    fun getToken(): Flowable<String>

    /**
     * A synchronous check, unlike the stream-returning members above.
     */
    @e.c.b.t.b_2
    fun hasAccess(permission: String): Boolean
}
