/*
 * Keeps the access token, refresh token, email and guest id as strings in one preferences
 * DataStore tied to the Context. Each getter reads a single snapshot of that store. Each setter
 * writes its key, or removes the key when given null. wipe drops the first three keys in one edit
 * and keeps the guest id.
 */
package ev.mana.stetick.android.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import ev.mana.core.auth.TokenStore
import kotlinx.coroutines.flow.first

/**
 * This is declared at top level so every DataStoreTokenStore shares one DataStore for this file
 * name, because DataStore allows only one active instance per file.
 */
private val Context.tokenDataStore by preferencesDataStore(name = "mana-auth-tokens")

/**
 * [ev.mana.core.auth.TokenStore] backed by Jetpack DataStore (Preferences).
 */
class DataStoreTokenStore(private val context: Context) : TokenStore {
    private val ACCESS = stringPreferencesKey("access_token")
    private val REFRESH = stringPreferencesKey("refresh_token")
    private val EMAIL = stringPreferencesKey("email")
    private val GUEST = stringPreferencesKey("guest_id")

    // first() takes the current snapshot and stops collecting, so the read does not follow later
    // changes; an absent key gives null.
    private suspend fun get(key: Preferences.Key<String>): String? =
        context.tokenDataStore.data.first()[key]

    private suspend fun set(key: Preferences.Key<String>, value: String?) {
        context.tokenDataStore.edit {
            // Removing the key on null makes a later get return null instead of a stored value.
            if (value == null) it.remove(key) else it[key] = value
        }
    }

    override suspend fun accessToken(): String? = get(ACCESS)
    override suspend fun refreshToken(): String? = get(REFRESH)
    override suspend fun email(): String? = get(EMAIL)
    override suspend fun guestId(): String? = get(GUEST)

    override suspend fun setAccessToken(value: String?) = set(ACCESS, value)
    override suspend fun setRefreshToken(value: String?) = set(REFRESH, value)
    override suspend fun setEmail(value: String?) = set(EMAIL, value)
    override suspend fun setGuestId(value: String?) = set(GUEST, value)

    /** Clears the tokens and email; the guest id is kept. */
    override suspend fun wipe() {
        // A single edit applies all three removals together.
        context.tokenDataStore.edit {
            it.remove(ACCESS)
            it.remove(REFRESH)
            it.remove(EMAIL)
        }
    }
}
