// Stand-in for the maker's library ev.mana.eventsync.core (not available): small working replacement, own code.
package ev.mana.eventsync.core

/** An event waiting to be pushed. */
data class OutboxEntry(
    val eventId: String,
    val idempotencyKey: String,
    val envelope: EventEnvelope,
    val attempts: Int,
    val lastError: String?,
    val createdAt: Long,
)
