// Stand-in for the maker's library ev.mana.eventsync.engine (not available): small working replacement, own code.
package ev.mana.eventsync.engine

import ev.mana.core.auth.AuthClient
import ev.mana.eventsync.core.EventEnvelope
import ev.mana.eventsync.core.EventStore
import ev.mana.eventsync.transport.SyncWebSocket
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID

@Serializable
private class PushRequest(val appId: String, val events: List<EventEnvelope>)

@Serializable
private class PushResponse(val accepted: List<String> = emptyList())

@Serializable
private class PullResponse(val events: List<EventEnvelope> = emptyList(), val cursor: Long = 0)

/**
 * Event log over an [EventStore]: new events go to the store and its outbox; while signed in the
 * outbox is pushed to the sync server and other devices' events are pulled after a stored cursor.
 * Network failures never escape: a failed push stays in the outbox for the next sync.
 */
class EventSyncEngine internal constructor(
    private val config: EventSyncConfig,
    private val auth: AuthClient,
    private val store: EventStore,
    private val http: HttpClient,
    private val scope: CoroutineScope,
    private val createWebSocket: (onSyncAvailable: () -> Unit) -> SyncWebSocket,
) {
    private val syncLock = Mutex()
    private val lock = Any()
    private var socket: SyncWebSocket? = null
    private var lastTime: Instant = Instant.EPOCH

    private fun url(path: String) = "${config.syncUrl.trimEnd('/')}/$path"

    suspend fun makeEnvelope(aggregateId: String, eventType: String, payload: JsonElement): EventEnvelope {
        // One id for both: the outbox is looked up by key while callers pass event ids.
        val id = UUID.randomUUID().toString()
        return EventEnvelope(
            eventId = id,
            idempotencyKey = id,
            aggregateId = aggregateId,
            appId = config.appId,
            eventType = eventType,
            attributedToUserId = auth.currentSubject() ?: "anon:${auth.guestId()}",
            sequenceNumber = null,
            occurredAt = nextTimestamp(),
            payload = payload,
        )
    }

    suspend fun emit(envelope: EventEnvelope) {
        store.appendEvents(listOf(envelope))
        store.enqueueOutbox(envelope)
        if (config.enableBackgroundSync && auth.currentSubject() != null) {
            scope.launch { runCatching { syncLock.withLock { push() } } }
        }
    }

    suspend fun eventsForAggregate(aggregateId: String): List<EventEnvelope> =
        store.eventsForAggregate(aggregateId)

    suspend fun eventsForAggregatePrefix(prefix: String): Map<String, List<EventEnvelope>> =
        store.eventsForAggregatePrefix(prefix)

    /** At launch: when signed in, syncs once and goes realtime. */
    suspend fun start() {
        if (runCatching { auth.currentSubject() }.getOrNull() == null) return
        sync()
        openSocket()
    }

    /** The guest's events become [subject]'s, then they are pushed and realtime starts. */
    suspend fun signIn(subject: String) {
        store.reattribute("anon:${auth.guestId()}", subject)
        sync()
        openSocket()
    }

    suspend fun signOut() {
        synchronized(lock) {
            socket?.stop()
            socket = null
        }
    }

    /** Pushes the outbox, then pulls what is new; returns quietly when offline or signed out. */
    suspend fun sync() {
        runCatching {
            syncLock.withLock {
                push()
                pull()
            }
        }
    }

    private suspend fun push() {
        val token = auth.freshAccessToken() ?: return
        while (true) {
            val pending = store.pendingOutbox(PUSH_BATCH)
            if (pending.isEmpty()) return
            val accepted = try {
                val response = http.post(url("push")) {
                    bearerAuth(token)
                    contentType(ContentType.Application.Json)
                    setBody(PushRequest(config.appId, pending.map { it.envelope }))
                }
                check(response.status.isSuccess()) { "HTTP ${response.status.value}" }
                response.body<PushResponse>().accepted.toSet()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                for (entry in pending) store.incrementOutboxAttempt(entry.eventId, e.message)
                return
            }
            val (done, refused) = pending.partition { it.eventId in accepted }
            store.removeOutbox(done.map { it.eventId })
            for (entry in refused) store.incrementOutboxAttempt(entry.eventId, "nicht angenommen")
            // Refused entries stay queued; stop here so they are not sent again in a loop.
            if (refused.isNotEmpty()) return
        }
    }

    private suspend fun pull() {
        val subject = auth.currentSubject() ?: return
        val token = auth.freshAccessToken() ?: return
        val cursorKey = "eventsync.cursor.${config.appId}.$subject"
        val after = store.metaGet(cursorKey)?.toLongOrNull() ?: 0L
        val response = http.get(url("pull")) {
            bearerAuth(token)
            parameter("appId", config.appId)
            parameter("after", after)
        }
        if (!response.status.isSuccess()) return
        val page = response.body<PullResponse>()
        store.appendEvents(page.events)
        store.metaSet(cursorKey, page.cursor.toString())
    }

    private fun openSocket() {
        if (!config.enableRealtime) return
        synchronized(lock) {
            if (socket != null) return
            socket = createWebSocket { scope.launch { sync() } }.also { it.start() }
        }
    }

    /**
     * UTC time with a fixed nine-digit fraction, strictly rising within the process, so the
     * store's text order is the emit order even for taps in the same instant.
     */
    private fun nextTimestamp(): String = synchronized(lock) {
        val now = Instant.now()
        lastTime = if (now.isAfter(lastTime)) now else lastTime.plusNanos(1_000)
        TIMESTAMP.format(lastTime)
    }

    private companion object {
        const val PUSH_BATCH = 100
        val TIMESTAMP: DateTimeFormatter =
            DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSSSSSSSS'Z'").withZone(ZoneOffset.UTC)
    }
}

fun createEventSyncEngine(
    config: EventSyncConfig,
    auth: AuthClient,
    store: EventStore,
    http: HttpClient,
    scope: CoroutineScope,
    createWebSocket: (onSyncAvailable: () -> Unit) -> SyncWebSocket,
): EventSyncEngine = EventSyncEngine(config, auth, store, http, scope, createWebSocket)
