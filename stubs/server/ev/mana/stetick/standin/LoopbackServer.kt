// Stand-in for the maker's hosted services (not available): plain loopback server helper, own code.
package ev.mana.stetick.standin

import io.ktor.server.application.Application
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import kotlinx.coroutines.runBlocking

/** A Ktor CIO server on 127.0.0.1 with a free port. */
internal class LoopbackServer(module: Application.() -> Unit) {
    private val server = embeddedServer(CIO, port = 0, host = "127.0.0.1", module = module)

    /** Starts and returns the base URL, e.g. "http://127.0.0.1:40123". */
    fun start(): String {
        server.start(wait = false)
        val port = runBlocking { server.engine.resolvedConnectors().first().port }
        return "http://127.0.0.1:$port"
    }

    fun stop() = server.stop(100, 1_000)
}
