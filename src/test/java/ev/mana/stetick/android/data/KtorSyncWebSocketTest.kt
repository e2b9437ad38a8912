/*
 * Drives KtorSyncWebSocket against the sync server's socket through a local TCP Relay that counts
 * connections and can cut them. Each test builds the socket with the relay URL, an AuthClient and
 * a shared IO scope; its callback counts sync-available messages. A second signed-in client pushes
 * events as another device. The server URLs are read when each test instance is built, after
 * @BeforeClass has set them, and @After cancels the scope and closes the relay.
 */
package ev.mana.stetick.android.data

import android.app.Application
import ev.mana.core.auth.AuthClient
import ev.mana.core.auth.TokenStore
import ev.mana.core.net.manaHttpClient
import ev.mana.core.net.manaJson
import ev.mana.eventsync.core.EventEnvelope
import ev.mana.stetick.android.StandIns
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** KtorSyncWebSocket against the stand-in "/ws", reached through [Relay] so a test can cut the line. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class KtorSyncWebSocketTest {
    private val http = manaHttpClient(OkHttp.create())
    private val authUrl = System.getProperty("stetick.authUrl")
    private val syncUrl = System.getProperty("stetick.syncUrl")
    /**
     * JUnit builds a fresh instance per test, so each test gets its own relay with a connection
     * count of 0.
     */
    private val relay = Relay(URI(syncUrl))
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @After
    fun close() {
        scope.cancel()
        relay.close()
    }

    @Test
    fun syncAvailableCallsBackAndADropOrARestartReconnects() = runBlocking {
        val calls = AtomicInteger()
        val socket = KtorSyncWebSocket(relay.url, "stetick", signedIn(), scope) { calls.incrementAndGet() }
        // A second sign-in gives another token of the same user; !! fails the test if none came
        // back.
        val otherDevice = signedIn().freshAccessToken()!!
        socket.start()
        // Pushes repeat because those sent before the socket has subscribed bring no callback.
        until("no sync-available", { push(otherDevice) }) { calls.get() > 0 }
        relay.drop()
        val before = calls.get()
        until("no sync-available after the drop", { push(otherDevice) }) { calls.get() > before }
        // Two means the original line plus exactly one reconnect after the drop.
        assertEquals(2, relay.connections.get())
        socket.stop()
        socket.start()
        val restarted = calls.get()
        until("no sync-available after a restart", { push(otherDevice) }) { calls.get() > restarted }
        socket.stop()
    }

    @Test
    fun authFailedStopsForGood() = runBlocking {
        // This AuthClient never signs in, so its MemoryTokens holds no token.
        val socket = KtorSyncWebSocket(relay.url, "stetick", AuthClient(http, authUrl, MemoryTokens()), scope) {}
        socket.start()
        // idle means every socket the relay recorded is closed, so the server has ended the single
        // connection.
        until("the server did not close") { relay.connections.get() == 1 && relay.idle() }
        // Without the stop, the reconnect comes within 1 s.
        delay(2_500)
        assertEquals(1, relay.connections.get())
        socket.stop()
    }

    /**
     * Each call gets its own MemoryTokens, so two calls make two independent sessions.
     */
    private suspend fun signedIn() = AuthClient(http, authUrl, MemoryTokens()).also {
        it.signIn(StandIns.EMAIL, StandIns.PASSWORD)
    }

    /** Runs [step] every 200 ms until [done] (at most 10 s). */
    private suspend fun until(what: String, step: suspend () -> Unit = {}, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // done is checked before step, so a condition already met sends nothing; past 10 s, check
        // throws IllegalStateException with what as its message.
        while (!done()) {
            check(System.currentTimeMillis() < end) { what }
            step()
            delay(200)
        }
    }

    /** Pushes a new event as another device (another token of the same user). */
    private suspend fun push(token: String) {
        val id = UUID.randomUUID().toString()
        val event = EventEnvelope(id, id, "habit:1", "stetick", "HabitArchived", "x", null, "2024-05-01T00:00:00Z", JsonObject(emptyMap()))
        http.post("$syncUrl/push") {
            bearerAuth(token)
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                put("appId", "stetick")
                putJsonArray("events") { add(manaJson.encodeToJsonElement(EventEnvelope.serializer(), event)) }
            })
        }
    }

    private class MemoryTokens : TokenStore {
        private var access: String? = null
        private var refresh: String? = null
        private var mail: String? = null
        private var guest: String? = null
        override suspend fun accessToken() = access
        override suspend fun refreshToken() = refresh
        override suspend fun email() = mail
        override suspend fun guestId() = guest
        override suspend fun setAccessToken(value: String?) { access = value }
        override suspend fun setRefreshToken(value: String?) { refresh = value }
        override suspend fun setEmail(value: String?) { mail = value }
        override suspend fun setGuestId(value: String?) { guest = value }
        override suspend fun wipe() { access = null; refresh = null; mail = null }
    }

    /** Loopback TCP relay to [target], counting connections; [drop] cuts every open one. */
    private class Relay(target: URI) {
        /**
         * Port 0 lets the system pick a free port, bound to loopback only.
         */
        private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        /**
         * Copy-on-write, since the accept thread adds sockets while the test thread iterates in
         * idle and drop.
         */
        private val open = CopyOnWriteArrayList<Socket>()
        val connections = AtomicInteger()
        val url = "http://127.0.0.1:${server.localPort}"

        init {
            thread(isDaemon = true) {
                while (true) {
                    // accept throws once server is closed, and the null ends the loop.
                    val a = runCatching { server.accept() }.getOrNull() ?: break
                    val b = Socket(target.host, target.port)
                    connections.incrementAndGet()
                    open += a
                    open += b
                    // Each direction gets its own thread, and each closes both sockets when its
                    // copy ends, so a close on either side tears down the whole line.
                    pipe(a, b)
                    pipe(b, a)
                }
            }
        }

        private fun pipe(from: Socket, to: Socket) = thread(isDaemon = true) {
            runCatching { from.getInputStream().copyTo(to.getOutputStream()) }
            runCatching { from.close() }
            runCatching { to.close() }
        }

        /**
         * Closed sockets stay in the list, so idle turns true once every line so far has closed; a
         * new connection adds open sockets and makes it false again.
         */
        fun idle() = open.isNotEmpty() && open.all { it.isClosed }

        fun drop() = open.forEach { runCatching { it.close() } }

        fun close() {
            server.close()
            drop()
        }
    }

    companion object {
        @BeforeClass @JvmStatic fun servers() = StandIns.start()
    }
}
