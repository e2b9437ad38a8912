/*
 * Stores sync events through a DAO, keeping each envelope as JSON beside indexed columns used for
 * queries by aggregate, user and time. An outbox table holds envelopes waiting to be pushed, each
 * stamped with a locally assigned counter. Reattribution and anonymous pruning change both tables
 * together. A small key-value meta table completes the store, and clearAll empties all three
 * tables.
 */
package ev.mana.stetick.android.data

import ev.mana.core.net.manaJson
import ev.mana.eventsync.core.EventEnvelope
import ev.mana.eventsync.core.EventStore
import ev.mana.eventsync.core.OutboxEntry
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Room-backed [EventStore]:
 * append (idempotent by key), per-aggregate + prefix queries, reattribution,
 * privacy pruning, the outbox queue, and the meta KV.
 */
class RoomEventStore(private val dao: EventSyncDao) : EventStore {

    /**
     * Serializes outbox counter updates, so concurrent enqueue calls each get a distinct,
     * increasing value.
     */
    private val seqLock = Mutex()
    /**
     * A value of -1 means the counter has not yet been seeded from the stored outbox rows.
     */
    private var outboxSeq: Long = -1

    private fun EventEnvelope.toEntity() = EventEntity(
        idempotencyKey = idempotencyKey,
        eventId = eventId,
        aggregateId = aggregateId,
        appId = appId,
        eventType = eventType,
        attributedToUserId = attributedToUserId,
        sequenceNumber = sequenceNumber,
        occurredAt = occurredAt,
        envelopeJson = manaJson.encodeToString(EventEnvelope.serializer(), this),
    )

    private fun EventEntity.toEnvelope(): EventEnvelope =
        manaJson.decodeFromString(EventEnvelope.serializer(), envelopeJson)

    private fun OutboxEntity.toEnvelope(): EventEnvelope =
        manaJson.decodeFromString(EventEnvelope.serializer(), envelopeJson)

    override suspend fun appendEvents(envelopes: List<EventEnvelope>): Int {
        var appended = 0
        for (env in envelopes) {
            // A row id of -1 means the row was not inserted.
            val rowId = dao.insertEvent(env.toEntity())
            // The result counts only rows the DAO reports as inserted, so it can be smaller than
            // the input list.
            if (rowId != -1L) appended += 1
        }
        return appended
    }

    override suspend fun eventsForAggregate(aggregateId: String): List<EventEnvelope> =
        dao.eventsForAggregate(aggregateId).map { it.toEnvelope() }

    override suspend fun eventsForAggregatePrefix(prefix: String): Map<String, List<EventEnvelope>> {
        // The trailing colon matters: prefix "order" matches "order:1" but not "orders:1", because
        // the literal colon must follow the prefix before the wildcard.
        val pattern = "$prefix:%"
        return dao.eventsForPrefix(pattern)
            .map { it.toEnvelope() }
            .groupBy { it.aggregateId }
    }

    override suspend fun countEvents(): Int = dao.countEvents()

    override suspend fun clearAll() {
        dao.clearEvents()
        dao.clearOutbox()
        dao.clearMeta()
    }

    override suspend fun reattribute(fromUserId: String, toUserId: String): Int {
        // Rewrite the analytics column AND the owned envelope so the right
        // owner lands on push. Outbox rows not attributed to fromUserId are
        // left untouched.
        var moved = 0
        for (row in dao.eventsByUser(fromUserId)) {
            // The stored JSON is rewritten along with the column, because readers decode the
            // envelope rather than the column.
            val env = row.toEnvelope().attributedTo(toUserId)
            dao.updateEvent(
                row.copy(
                    attributedToUserId = toUserId,
                    envelopeJson = manaJson.encodeToString(EventEnvelope.serializer(), env),
                ),
            )
            moved += 1
        }
        // Outbox rows have no user column here, so every row is decoded to check its owner. An
        // event held in both tables adds 2 to the returned count.
        for (row in dao.allOutbox()) {
            val env = row.toEnvelope()
            if (env.attributedToUserId == fromUserId) {
                dao.updateOutbox(
                    row.copy(
                        envelopeJson =
                            manaJson.encodeToString(EventEnvelope.serializer(), env.attributedTo(toUserId)),
                    ),
                )
                moved += 1
            }
        }
        return moved
    }

    override suspend fun hasEventsAttributedTo(userId: String): Boolean =
        dao.countByUser(userId) > 0

    override suspend fun pruneAnonymous(maxEvents: Int, cutoffIso: String?) {
        val anon = dao.anonEvents()
        // idempotencyKey -> eventId, so we drop the parallel outbox rows too.
        val toDrop = mutableMapOf<String, String>()
        val kept = mutableListOf<EventEntity>()
        for (e in anon) {
            // Timestamps are compared as strings, so only events strictly earlier than the cutoff
            // are dropped. A null cutoff skips age pruning.
            if (cutoffIso != null && e.occurredAt < cutoffIso) {
                toDrop[e.idempotencyKey] = e.eventId
            } else {
                kept += e
            }
        }
        // The size cap applies only to events that survived the age pass and is off when maxEvents
        // is 0 or less. For example, 12 kept with a cap of 10 drops the first 2 in DAO order.
        if (maxEvents > 0 && kept.size > maxEvents) {
            for (e in kept.take(kept.size - maxEvents)) {
                toDrop[e.idempotencyKey] = e.eventId
            }
        }
        if (toDrop.isEmpty()) return
        // Events are deleted by idempotency key, while outbox rows are deleted by event id, so
        // both sides of each map are used.
        dao.deleteEvents(toDrop.keys.toList())
        dao.deleteOutbox(toDrop.values.toList())
    }

    // ── Outbox ───────────────────────────────────────────────────────────

    override suspend fun enqueueOutbox(envelope: EventEnvelope) {
        val seq = seqLock.withLock {
            // Seeding happens on first use: if the highest stored createdAt is 7, this enqueue
            // gets 8. An empty outbox gives 1.
            if (outboxSeq < 0) outboxSeq = dao.maxOutboxCreatedAt() ?: 0L
            outboxSeq += 1
            outboxSeq
        }
        // The insert runs outside the lock, so rows may land out of counter order, but each
        // createdAt stays unique.
        dao.insertOutbox(
            OutboxEntity(
                eventId = envelope.eventId,
                idempotencyKey = envelope.idempotencyKey,
                envelopeJson = manaJson.encodeToString(EventEnvelope.serializer(), envelope),
                attempts = 0,
                lastError = null,
                createdAt = seq,
            ),
        )
    }

    override suspend fun pendingOutbox(limit: Int): List<OutboxEntry> =
        dao.pendingOutbox(limit).map {
            OutboxEntry(
                eventId = it.eventId,
                idempotencyKey = it.idempotencyKey,
                envelope = it.toEnvelope(),
                attempts = it.attempts,
                lastError = it.lastError,
                createdAt = it.createdAt,
            )
        }

    override suspend fun removeOutbox(eventIds: List<String>) {
        // An empty list returns early without calling the DAO.
        if (eventIds.isNotEmpty()) dao.deleteOutbox(eventIds)
    }

    override suspend fun incrementOutboxAttempt(eventId: String, error: String?) {
        // An unknown eventId is ignored silently, and the same holds in updateOutboxEnvelope.
        val existing = dao.outboxEntry(eventId) ?: return
        dao.updateOutbox(existing.copy(attempts = existing.attempts + 1, lastError = error))
    }

    override suspend fun updateOutboxEnvelope(eventId: String, envelope: EventEnvelope) {
        val existing = dao.outboxEntry(eventId) ?: return
        dao.updateOutbox(
            existing.copy(
                envelopeJson = manaJson.encodeToString(EventEnvelope.serializer(), envelope),
            ),
        )
    }

    override suspend fun outboxCount(): Int = dao.outboxCount()

    override suspend fun metaGet(key: String): String? = dao.metaGet(key)

    override suspend fun metaSet(key: String, value: String) {
        dao.metaSet(MetaEntity(key = key, value = value))
    }
}
