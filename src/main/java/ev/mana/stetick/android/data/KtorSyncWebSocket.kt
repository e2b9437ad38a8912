/*
 * Keeps a WebSocket to the sync server open and calls back whenever the server announces new data.
 * start() launches a loop on the given scope. The loop connects, sends an auth message with a
 * fresh access token, subscribes to this app id once the server answers auth-ok, and then pings
 * every 30 seconds. When a session ends or fails, the loop waits a growing, randomised delay and
 * reconnects until stop() sets the stopped flag, cancels the job and closes the HTTP client. An
 * auth-failed reply calls stop(), so no retries happen until start() is called again.
 */
package ev.mana.stetick.android.data

import ev.mana.core.auth.AuthClient
import ev.mana.eventsync.transport.SyncWebSocket

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import io.ktor.websocket.send

import kotlin.random.Random

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class KtorSyncWebSocket(
    syncBaseUrl: String,
    private val appId: String,
    private val auth: AuthClient,
    private val scope: CoroutineScope,
    private val onSyncAvailable: () -> Unit,
) : SyncWebSocket {

    private val wsUrl: String = syncBaseUrl.toWsUrl()
    private var client = HttpClient(OkHttp) { install(WebSockets) }
    private var job: Job? = null
    /**
     * Seconds used for the next retry wait. It doubles after each ended session up to 30 (1, 2, 4,
     * 8, 16, 30) and is reset to 1 only on auth-ok.
     */
    private var backoffSeconds = 1L

    /**
     * Volatile because stop() may run on a different thread from the one running connectLoop,
     * which reads this flag.
     */
    @Volatile private var stopped = false

    override fun start() {
        // stop() closed the client, so a restart takes a new one.
        if (stopped) client = HttpClient(OkHttp) { install(WebSockets) }
        stopped = false
        job = scope.launch { connectLoop() }
    }

    override fun stop() {
        stopped = true
        job?.cancel()
        job = null
        runCatching { client.close() }
    }

    private suspend fun connectLoop() {
        while (!stopped) {
            // Errors from connecting or from the session are caught here, so any failure falls
            // through to the backoff below instead of ending the loop.
            runCatching {
                client.webSocket(wsUrl) {
                    val token = auth.freshAccessToken()
                    send(buildJsonObject {
                        put("type", "auth")
                        put("token", token)
                    }.toString())

                    var pingJob: Job? = null
                    try {
                        for (frame in incoming) {
                            // Binary frames, and text that does not parse as a JSON object, are
                            // skipped rather than closing the session.
                            if (frame !is Frame.Text) continue
                            val msg = runCatching {
                                Json.parseToJsonElement(frame.readText()).jsonObject
                            }.getOrNull() ?: continue

                            when (msg["type"]?.jsonPrimitive?.contentOrNull) {
                                "auth-ok" -> {
                                    backoffSeconds = 1L
                                    send(buildJsonObject {
                                        put("type", "subscribe")
                                        put("appIds", buildJsonArray {
                                            add(JsonPrimitive(appId))
                                        })
                                    }.toString())
                                    // Runs in the session's scope, so it ends with the connection;
                                    // the finally below also cancels it. A failed ping send is
                                    // ignored, and the loop keeps going.
                                    pingJob = launch {
                                        while (isActive) {
                                            delay(30_000L)
                                            runCatching {
                                                send(buildJsonObject { put("type", "ping") }.toString())
                                            }
                                        }
                                    }
                                }
                                "sync-available" -> onSyncAvailable()
                                "auth-failed" -> {
                                    // Because stop() sets stopped, the check after the session
                                    // breaks out of connectLoop instead of scheduling a retry.
                                    stop()
                                    return@webSocket
                                }
                            }
                        }
                    } finally {
                        pingJob?.cancel()
                    }
                }
            }
            if (stopped) break
            // Exponential backoff capped at 30 s, randomised to 50-100 % of the step.
            val base = backoffSeconds.coerceAtMost(30L)
            // Example: with backoffSeconds at 4, the wait is between 2000 and 4000 ms.
            val jitter = (base * 1000 * (0.5 + Random.nextDouble() * 0.5)).toLong()
            backoffSeconds = (backoffSeconds * 2).coerceAtMost(30L)
            delay(jitter)
        }
    }

    companion object {
        private fun String.toWsUrl(): String {
            val base = trimEnd('/')
            val withScheme = when {
                base.startsWith("https://") -> "wss://" + base.removePrefix("https://")
                base.startsWith("http://") -> "ws://" + base.removePrefix("http://")
                else -> base
            }
            return "$withScheme/ws"
        }
    }
}
