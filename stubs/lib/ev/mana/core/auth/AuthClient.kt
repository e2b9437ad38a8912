// Stand-in for the maker's library ev.mana.core.auth (not available): small working replacement, own code.
package ev.mana.core.auth

import ev.mana.core.net.manaJson
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import java.util.Base64
import java.util.UUID

@Serializable
private class LoginRequest(val email: String, val password: String)

@Serializable
private class RefreshRequest(val refreshToken: String)

@Serializable
private class TokenPair(val accessToken: String, val refreshToken: String)

@Serializable
private class ErrorBody(val error: String? = null)

/**
 * Signs in against the auth service at [authUrl] and keeps the session in [tokenStore].
 * Tokens are `base64url(json claims).signature`; the client only reads the claims.
 */
class AuthClient(
    private val http: HttpClient,
    val authUrl: String,
    private val tokenStore: TokenStore,
) {
    private val guestLock = Mutex()
    private val refreshLock = Mutex()

    private fun url(path: String) = "${authUrl.trimEnd('/')}/$path"

    /** Creates the guest id once and renews a stored session; offline it returns quietly. */
    suspend fun bootstrap() {
        guestId()
        if (tokenStore.refreshToken() != null) refresh()
    }

    suspend fun signIn(email: String, password: String): AuthStatus = try {
        val response = http.post(url("login")) {
            contentType(ContentType.Application.Json)
            setBody(LoginRequest(email, password))
        }
        if (response.status.isSuccess()) {
            keep(response.body())
            tokenStore.setEmail(email)
            AuthStatus.SignedIn
        } else {
            AuthStatus.Failed(Exception(response.errorText()))
        }
    } catch (e: Exception) {
        AuthStatus.Failed(e)
    }

    /** Subject ("sub") of the stored session, null when signed out. */
    suspend fun currentSubject(): String? =
        tokenStore.accessToken()?.let { claims(it) }?.get("sub")?.jsonPrimitive?.contentOrNull

    /** The access token, renewed first when its "exp" has passed; null when signed out or not renewable. */
    suspend fun freshAccessToken(): String? {
        val token = tokenStore.accessToken() ?: return null
        val exp = claims(token)?.get("exp")?.jsonPrimitive?.longOrNull ?: return token
        // A little early, so the token does not run out on the way.
        return if (exp > System.currentTimeMillis() / 1000 + 30) token else refresh()
    }

    /** The device's guest id, created on first use and kept in the token store. */
    suspend fun guestId(): String = guestLock.withLock {
        tokenStore.guestId() ?: UUID.randomUUID().toString().also { tokenStore.setGuestId(it) }
    }

    /** Forgets the session; with [revokeOnServer] the refresh token is revoked first (errors ignored). */
    suspend fun signOut(revokeOnServer: Boolean = false) {
        val refreshToken = tokenStore.refreshToken()
        if (revokeOnServer && refreshToken != null) {
            runCatching {
                http.post(url("logout")) {
                    contentType(ContentType.Application.Json)
                    setBody(RefreshRequest(refreshToken))
                }
            }
        }
        tokenStore.wipe()
    }

    /**
     * Swaps the refresh token for a new pair. A refused refresh wipes the session; a network error
     * keeps it. Returns the new access token or null.
     */
    private suspend fun refresh(): String? = refreshLock.withLock {
        val refreshToken = tokenStore.refreshToken() ?: return@withLock null
        val response = runCatching {
            http.post(url("refresh")) {
                contentType(ContentType.Application.Json)
                setBody(RefreshRequest(refreshToken))
            }
        }.getOrNull() ?: return@withLock null
        when {
            response.status.isSuccess() ->
                runCatching { response.body<TokenPair>() }.getOrNull()?.let { keep(it); it.accessToken }
            response.status.value in 400..499 -> {
                tokenStore.wipe()
                null
            }
            else -> null
        }
    }

    private suspend fun keep(tokens: TokenPair) {
        tokenStore.setAccessToken(tokens.accessToken)
        tokenStore.setRefreshToken(tokens.refreshToken)
    }

    private suspend fun HttpResponse.errorText(): String =
        runCatching { body<ErrorBody>().error }.getOrNull() ?: "HTTP ${status.value}"

    /** The token's claims (first part, base64url JSON); not verified here. */
    private fun claims(token: String): JsonObject? = runCatching {
        val part = token.substringBefore('.')
        manaJson.parseToJsonElement(String(Base64.getUrlDecoder().decode(part), Charsets.UTF_8)).jsonObject
    }.getOrNull()
}
