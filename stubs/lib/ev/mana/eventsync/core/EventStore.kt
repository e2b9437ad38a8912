// Stand-in for the maker's library ev.mana.eventsync.core (not available): small working replacement, own code.
package ev.mana.eventsync.core

/** Local event log, outbox queue and meta key-value store used by the sync engine. */
interface EventStore {
    /** Appends, skipping known idempotency keys; returns how many were new. */
    suspend fun appendEvents(envelopes: List<EventEnvelope>): Int
    suspend fun eventsForAggregate(aggregateId: String): List<EventEnvelope>
    /** Events of every aggregate "prefix:…", grouped by aggregate id. */
    suspend fun eventsForAggregatePrefix(prefix: String): Map<String, List<EventEnvelope>>
    suspend fun countEvents(): Int
    suspend fun clearAll()
    /** Moves events (and queued ones) from one owner to another; returns the rows changed. */
    suspend fun reattribute(fromUserId: String, toUserId: String): Int
    suspend fun hasEventsAttributedTo(userId: String): Boolean
    suspend fun pruneAnonymous(maxEvents: Int, cutoffIso: String?)

    suspend fun enqueueOutbox(envelope: EventEnvelope)
    /** Oldest first. */
    suspend fun pendingOutbox(limit: Int): List<OutboxEntry>
    suspend fun removeOutbox(eventIds: List<String>)
    suspend fun incrementOutboxAttempt(eventId: String, error: String?)
    suspend fun updateOutboxEnvelope(eventId: String, envelope: EventEnvelope)
    suspend fun outboxCount(): Int

    suspend fun metaGet(key: String): String?
    suspend fun metaSet(key: String, value: String)
}
