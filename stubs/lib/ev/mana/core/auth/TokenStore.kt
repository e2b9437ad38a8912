// Stand-in for the maker's library ev.mana.core.auth (not available): small working replacement, own code.
package ev.mana.core.auth

/** Where the session (tokens, email) and the device's guest id are kept. */
interface TokenStore {
    suspend fun accessToken(): String?
    suspend fun refreshToken(): String?
    suspend fun email(): String?
    suspend fun guestId(): String?

    suspend fun setAccessToken(value: String?)
    suspend fun setRefreshToken(value: String?)
    suspend fun setEmail(value: String?)
    suspend fun setGuestId(value: String?)

    /** Forgets the session (tokens and email); the guest id stays. */
    suspend fun wipe()
}
