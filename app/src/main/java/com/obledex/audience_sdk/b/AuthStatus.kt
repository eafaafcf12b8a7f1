package com.obledex.audience_sdk.b

/**
 * A `enum class` that follows a fixed set of constants and defines the different states of an authentication system.
 * The two possible states are LOGGED_IN and LOGGED_OUT
 */
enum class AuthStatus {
    /**
     * AuthLifecycleOwner maps each constant; adding one needs a new mapper branch.
     */
    LOGGED_IN,
    LOGGED_OUT
}
