// Stand-in for the maker's sync server (not available): small working replacement, own code.
package ev.mana.stetick.standin

import ev.mana.core.net.manaJson
import ev.mana.eventsync.core.EventEnvelope
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.util.concurrent.CopyOnWriteArrayList

@Serializable
private class PushBody(val appId: String, val events: List<EventEnvelope>)

@Serializable
private class PushReply(val accepted: List<String>)

@Serializable
private class PullReply(val events: List<EventEnvelope>, val cursor: Long)

/**
 * Sync server for tests and the start command: keeps each user's events per app in memory,
 * numbered 1, 2, 3… in arrival order. [subjectOf] turns a bearer token into the user's subject
 * (e.g. `AuthStandIn::subjectOf`).
 */
class SyncStandIn(private val subjectOf: (String) -> String?) {
    /** A websocket that passed auth; [token] tells which device it is. */
    private class Listener(val session: DefaultWebSocketServerSession, val subject: String, val token: String) {
        @Volatile var appIds: Set<String> = emptySet()
    }

    /** (appId, subject) -> that log, ordered by sequence number. */
    private val logs = HashMap<Pair<String, String>, MutableList<EventEnvelope>>()
    private val listeners = CopyOnWriteArrayList<Listener>()

    private val server = LoopbackServer {
        install(ContentNegotiation) { json(manaJson) }
        install(WebSockets)
        routing {
            post("/push") {
                val token = call.bearer()
                val subject = token?.let(subjectOf)
                    ?: return@post call.respond(HttpStatusCode.Unauthorized, ErrorBody("Nicht angemeldet"))
                val body = call.receive<PushBody>()
                val added = synchronized(logs) {
                    val log = logs.getOrPut(body.appId to subject) { mutableListOf() }
                    var count = 0
                    for (event in body.events) {
                        // A repeated idempotency key is accepted but not stored again.
                        if (log.any { it.idempotencyKey == event.idempotencyKey }) continue
                        log += event.copy(sequenceNumber = log.size + 1L)
                        count += 1
                    }
                    count
                }
                call.respond(PushReply(body.events.map { it.eventId }))
                if (added > 0) {
                    for (l in listeners) {
                        if (l.subject == subject && l.token != token && body.appId in l.appIds) {
                            runCatching { l.session.send(Frame.Text("""{"type":"sync-available"}""")) }
                        }
                    }
                }
            }
            get("/pull") {
                val subject = call.bearer()?.let(subjectOf)
                    ?: return@get call.respond(HttpStatusCode.Unauthorized, ErrorBody("Nicht angemeldet"))
                val appId = call.request.queryParameters["appId"].orEmpty()
                val after = call.request.queryParameters["after"]?.toLongOrNull() ?: 0L
                val reply = synchronized(logs) {
                    val log = logs[appId to subject].orEmpty()
                    PullReply(log.filter { it.sequenceNumber!! > after }, log.size.toLong())
                }
                call.respond(reply)
            }
            webSocket("/ws") {
                var me: Listener? = null
                try {
                    for (frame in incoming) {
                        if (frame !is Frame.Text) continue
                        val msg = runCatching { manaJson.parseToJsonElement(frame.readText()).jsonObject }
                            .getOrNull() ?: continue
                        when (msg["type"]?.jsonPrimitive?.contentOrNull) {
                            "auth" -> {
                                val token = msg["token"]?.jsonPrimitive?.contentOrNull
                                val subject = token?.let(subjectOf)
                                if (token == null || subject == null) {
                                    send(Frame.Text("""{"type":"auth-failed"}"""))
                                    return@webSocket
                                }
                                me?.let { listeners.remove(it) }
                                me = Listener(this, subject, token).also { listeners += it }
                                send(Frame.Text("""{"type":"auth-ok"}"""))
                            }
                            "subscribe" -> me?.appIds =
                                msg["appIds"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull }.orEmpty().toSet()
                            // "ping" keeps the connection in use; nothing to answer.
                        }
                    }
                } finally {
                    me?.let { listeners.remove(it) }
                }
            }
        }
    }

    fun start(): String = server.start()

    fun stop() = server.stop()

    private fun ApplicationCall.bearer(): String? =
        request.headers["Authorization"]?.removePrefix("Bearer ")?.trim()
}
