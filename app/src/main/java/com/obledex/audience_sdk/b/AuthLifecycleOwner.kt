package com.obledex.audience_sdk.b

import com.tinder.scarlet.Lifecycle
import com.tinder.scarlet.lifecycle.LifecycleRegistry
import io.reactivex.functions.Function
import org.reactivestreams.Subscriber

/** Lifecycle driven by the authentication status.
 * Each status from the AuthStatusRepository is mapped to a lifecycle state
 * and passed to the lifecycle registry; subscribers are served by that registry.

 */

internal class AuthLifecycleOwner(
    authStatusRepository: AuthStatusRepository,
    private val lifecycleRegistry: LifecycleRegistry
) : Lifecycle by lifecycleRegistry {

    /** Uses a registry created with its default settings.
     */
    constructor(authStatusRepository: AuthStatusRepository) : this(
        authStatusRepository,
        LifecycleRegistry()
    )

    /**
     * Maps an AuthStatus to the matching lifecycle state.
     */


    private object AuthStatusMapper : Function<AuthStatus, Lifecycle.State> {
        // The when is exhaustive, so a new AuthStatus constant fails to compile until it is mapped
        // here.
        override fun apply(it: AuthStatus): Lifecycle.State = when (it) {
            AuthStatus.LOGGED_IN -> Lifecycle.State.Started
            AuthStatus.LOGGED_OUT -> Lifecycle.State.Stopped.WithReason()
        }


    }

    /**
     * Subscribes [subscriber] to the lifecycle registry.
     */
    override fun subscribe(subscriber: Subscriber<in Lifecycle.State>) {
        // Subscribers attach to the registry, never directly to the repository.
        lifecycleRegistry.subscribe(subscriber)
    }

    init {
        // This runs at construction, so the registry receives the repository's current status at
        // once, then every later change.
        authStatusRepository.getStatus().map(AuthStatusMapper).subscribe(lifecycleRegistry)
    }
}
