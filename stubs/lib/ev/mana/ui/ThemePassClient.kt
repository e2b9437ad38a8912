// Stand-in for the maker's library ev.mana.ui (not available): small working replacement, own code.
package ev.mana.ui

import ev.mana.core.auth.AuthClient
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.Serializable

@Serializable
private data class ThemePass(val themeId: String? = null)

/**
 * Reads and writes the account's theme id at `{authUrl}/theme-pass` with the session's bearer
 * token. Signed out, offline or on any server error it does nothing / returns null.
 */
class ThemePassClient(private val http: HttpClient, private val auth: AuthClient) {
    private val url get() = "${auth.authUrl}/theme-pass"

    /** The theme id the account keeps, or null (none, signed out, unreachable). */
    suspend fun fetch(): String? = quietly {
        val token = auth.freshAccessToken() ?: return@quietly null
        val response = http.get(url) { bearerAuth(token) }
        if (response.status.isSuccess()) response.body<ThemePass>().themeId else null
    }

    /** Sends [themeId] to the account; skipped when signed out. */
    suspend fun push(themeId: String) {
        quietly {
            val token = auth.freshAccessToken() ?: return@quietly null
            http.put(url) {
                bearerAuth(token)
                contentType(ContentType.Application.Json)
                setBody(ThemePass(themeId))
            }
        }
    }

    // Network and server errors are swallowed; cancellation still propagates.
    private inline fun <T> quietly(block: () -> T?): T? = try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }
}
