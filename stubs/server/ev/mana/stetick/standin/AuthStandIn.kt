// Stand-in for the maker's sign-in service (not available): plain stand-in, own code.
package ev.mana.stetick.standin

import ev.mana.core.net.manaJson
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.routing
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

@Serializable
private class LoginBody(val email: String, val password: String)

@Serializable
private class RefreshBody(val refreshToken: String)

@Serializable
private class TokensBody(val accessToken: String, val refreshToken: String)

@Serializable
internal class ErrorBody(val error: String)

@Serializable
private class FeedbackBody(val text: String, val source: String, val appVersion: String? = null)

@Serializable
private class ThemePassBody(val themeId: String? = null)

/** A feedback report as received; [subject] is null when it was sent signed out. */
data class ReceivedFeedback(val text: String, val source: String, val appVersion: String?, val subject: String?)

/**
 * Sign-in service for tests and the start command. [accounts] maps email to password; the
 * subject of an account is "user:" + email. Tokens are `base64url(claims).base64url(HMAC-SHA256)`
 * with claims {"sub","exp","typ","jti"}, signed with a key made at construction.
 */
class AuthStandIn(private val accounts: Map<String, String>) {
    private val key = SecretKeySpec(ByteArray(32).also { SecureRandom().nextBytes(it) }, "HmacSHA256")
    private val revoked = ConcurrentHashMap.newKeySet<String>()
    private val received = mutableListOf<ReceivedFeedback>()

    /** Feedback reports received so far, oldest first. */
    val feedback: List<ReceivedFeedback> get() = synchronized(received) { received.toList() }

    /** Theme id per subject (GET/PUT /theme-pass); the caller may read or preset it. */
    val themes: MutableMap<String, String> = ConcurrentHashMap()

    private val server = LoopbackServer {
        install(ContentNegotiation) { json(manaJson) }
        routing {
            post("/login") {
                val body = call.receive<LoginBody>()
                if (accounts[body.email.trim()] != body.password) {
                    call.respond(HttpStatusCode.Unauthorized, ErrorBody("E-Mail oder Passwort falsch"))
                } else {
                    call.respond(tokensFor("user:" + body.email.trim()))
                }
            }
            post("/refresh") {
                val token = call.receive<RefreshBody>().refreshToken
                val subject = if (token in revoked) null else verify(token, "refresh")
                if (subject == null) {
                    call.respond(HttpStatusCode.Unauthorized, ErrorBody("Sitzung abgelaufen"))
                } else {
                    call.respond(tokensFor(subject))
                }
            }
            post("/logout") {
                revoked += call.receive<RefreshBody>().refreshToken
                call.respond(HttpStatusCode.NoContent)
            }
            post("/feedback") {
                val body = call.receive<FeedbackBody>()
                val report = ReceivedFeedback(body.text, body.source, body.appVersion, call.bearerSubject())
                synchronized(received) { received += report }
                call.respond(HttpStatusCode.NoContent)
            }
            get("/theme-pass") {
                val subject = call.bearerSubject()
                    ?: return@get call.respond(HttpStatusCode.Unauthorized, ErrorBody("Nicht angemeldet"))
                call.respond(ThemePassBody(themes[subject]))
            }
            put("/theme-pass") {
                val subject = call.bearerSubject()
                    ?: return@put call.respond(HttpStatusCode.Unauthorized, ErrorBody("Nicht angemeldet"))
                val themeId = call.receive<ThemePassBody>().themeId
                if (themeId == null) themes.remove(subject) else themes[subject] = themeId
                call.respond(ThemePassBody(themeId))
            }
        }
    }

    fun start(): String = server.start()

    fun stop() = server.stop()

    /** Subject of a valid, unexpired access token issued by this stand-in; null otherwise. */
    fun subjectOf(token: String): String? = verify(token, "access")

    private fun ApplicationCall.bearerSubject(): String? =
        request.headers["Authorization"]?.removePrefix("Bearer ")?.trim()?.let(::subjectOf)

    private fun tokensFor(subject: String) = TokensBody(
        accessToken = issue(subject, "access", ACCESS_SECONDS),
        refreshToken = issue(subject, "refresh", REFRESH_SECONDS),
    )

    private fun issue(subject: String, typ: String, seconds: Long): String {
        val claims = buildJsonObject {
            put("sub", subject)
            put("exp", System.currentTimeMillis() / 1000 + seconds)
            put("typ", typ)
            // Makes every token distinct, also two issued in the same second.
            put("jti", UUID.randomUUID().toString())
        }.toString()
        val head = b64(claims.toByteArray())
        return "$head.${sign(head)}"
    }

    private fun verify(token: String, typ: String): String? {
        val head = token.substringBefore('.', "")
        val signature = token.substringAfter('.', "")
        if (!MessageDigest.isEqual(sign(head).toByteArray(), signature.toByteArray())) return null
        val claims = runCatching {
            manaJson.parseToJsonElement(String(Base64.getUrlDecoder().decode(head))).jsonObject
        }.getOrNull() ?: return null
        val exp = claims["exp"]?.jsonPrimitive?.longOrNull ?: return null
        if (claims["typ"]?.jsonPrimitive?.contentOrNull != typ) return null
        if (exp < System.currentTimeMillis() / 1000) return null
        return claims["sub"]?.jsonPrimitive?.contentOrNull
    }

    private fun sign(data: String): String =
        b64(Mac.getInstance("HmacSHA256").apply { init(key) }.doFinal(data.toByteArray()))

    private fun b64(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private companion object {
        const val ACCESS_SECONDS = 15 * 60L
        const val REFRESH_SECONDS = 30 * 24 * 3600L
    }
}
