package com.obledex.audience_sdk.b

import io.reactivex.Flowable
import io.reactivex.processors.BehaviorProcessor

/** This class keeps track of the login status and lets callers observe it.

 */
class AuthStatusRepository {

    // Private property that holds the authentication status, starting with LOGGED_IN
    private val status: BehaviorProcessor<AuthStatus> = BehaviorProcessor.createDefault(AuthStatus.LOGGED_IN)

    /**
     * Description:
     * returns a stream of the authentication status.
     */
    fun getStatus(): Flowable<AuthStatus> {
        // BehaviorProcessor replays the latest status to each new subscriber, so observers see
        // LOGGED_IN before any setStatus call.
        return status
    }

    /**
     * Description:
     * @param authStatus the new authentication status to publish.
     * The status can either be LOGGED_IN or LOGGED_OUT.
     */

    fun setStatus(authStatus: AuthStatus) {
        // A repeated status is emitted again; nothing here filters duplicates.
        status.onNext(authStatus)
    }
}
