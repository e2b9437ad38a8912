package ev.mana.stetick.android.domain

import kotlinx.serialization.json.Json

/** The Json that habit payloads are written and read with; keys it doesn't know are skipped. */
val stetickJson: Json = Json { ignoreUnknownKeys = true }
