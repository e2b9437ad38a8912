// Stand-in for the maker's library ev.mana.core.services (not available): small working replacement, own code.
package ev.mana.core.services

import ev.mana.core.auth.AuthClient
import io.ktor.client.HttpClient
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.Serializable

@Serializable
private class FeedbackRequest(val text: String, val source: String, val appVersion: String?)

/** Sends feedback texts to the auth service, signed in or not. */
class FeedbackClient(
    private val http: HttpClient,
    private val auth: AuthClient,
    private val source: String,
    private val appVersion: String?,
) {
    /** Throws when the report could not be delivered. */
    suspend fun send(text: String) {
        val token = auth.freshAccessToken()
        val response = http.post("${auth.authUrl.trimEnd('/')}/feedback") {
            if (token != null) bearerAuth(token)
            contentType(ContentType.Application.Json)
            setBody(FeedbackRequest(text, source, appVersion))
        }
        check(response.status.isSuccess()) { "Feedback nicht gesendet (HTTP ${response.status.value})" }
    }
}
