// Stand-in for the maker's library ev.mana.eventsync.core (not available): small working replacement, own code.
package ev.mana.eventsync.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** One event of an aggregate's log, as stored locally and exchanged with the sync server. */
@Serializable
data class EventEnvelope(
    val eventId: String,
    val idempotencyKey: String,
    val aggregateId: String,
    val appId: String,
    val eventType: String,
    val attributedToUserId: String,
    /** Given by the server when it stores the event; null until then. */
    val sequenceNumber: Long? = null,
    /** ISO-8601, UTC. */
    val occurredAt: String,
    val payload: JsonElement,
) {
    fun attributedTo(userId: String): EventEnvelope = copy(attributedToUserId = userId)
}
