// Stand-in for the maker's library ev.mana.core.net (not available): small working replacement, own code.
package ev.mana.core.net

import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/** JSON settings shared by the clients and the stores: tolerant reading, defaults written. */
val manaJson: Json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

/** Ktor client on [engine] that reads and writes JSON bodies with [manaJson]. */
fun manaHttpClient(engine: HttpClientEngine): HttpClient = HttpClient(engine) {
    install(ContentNegotiation) { json(manaJson) }
}
