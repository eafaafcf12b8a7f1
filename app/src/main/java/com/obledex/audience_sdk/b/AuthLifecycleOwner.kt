package com.obledex.audience_sdk.b

import io.reactivex.functions.Function

/** Lifecycle driven by the authentication status.
 * Each status from the AuthStatusRepository is mapped to a lifecycle state
 * and passed to the lifecycle registry; subscribers are served by that registry.

 */

internal class AuthLifecycleOwner(
    authStatusRepository: AuthStatusRepository,
    private val lifecycleRegistry: e.c.b.n.c_2
) : e.c.b.c_2 {

    /** Uses a registry created with its default settings.
     */
    constructor(authStatusRepository: AuthStatusRepository) : this(
        authStatusRepository,
        e.c.b.n.c_2()
    )

    /**
     * Maps an AuthStatus to the matching lifecycle state.
     */


    private object AuthStatusMapper : Function<AuthStatus, e.c.b.c_2.a> {
        // The when is exhaustive, so a new AuthStatus constant fails to compile until it is mapped
        // here.
        override fun apply(it: AuthStatus): e.c.b.c_2.a = when (it) {
            AuthStatus.LOGGED_IN -> e.c.b.c_2.a.b_2.a
            AuthStatus.LOGGED_OUT -> e.c.b.c_2.a.c_3.b_2()
        }


    }

    /**
     * Subscribes [subscriber] to the lifecycle registry.
     */
    override fun a(subscriber: j.b.b_2<in e.c.b.c_2.a>) {
        // Subscribers attach to the registry, never directly to the repository.
        lifecycleRegistry.a(subscriber)
    }

    init {
        // This runs at construction, so the registry receives the repository's current status at
        // once, then every later change.
        authStatusRepository.getStatus().map(AuthStatusMapper).subscribe(lifecycleRegistry)
    }
}
