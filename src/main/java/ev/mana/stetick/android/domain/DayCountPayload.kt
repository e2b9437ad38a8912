package ev.mana.stetick.android.domain

import kotlinx.serialization.Serializable

/** A single day's count in a serialized payload. */
@Serializable
data class DayCountPayload(
    val dayKey: String,
    val count: Int,
)
