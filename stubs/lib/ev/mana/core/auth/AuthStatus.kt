// Stand-in for the maker's library ev.mana.core.auth (not available): small working replacement, own code.
package ev.mana.core.auth

/** Outcome of a sign-in. */
sealed interface AuthStatus {
    data object SignedIn : AuthStatus
    data class Failed(val error: Throwable) : AuthStatus
    data object TwoFactorRequired : AuthStatus
    data object SignedOut : AuthStatus
}
