/*
 * Room DAO over the events, outbox and meta tables. Events are keyed by idempotencyKey, so
 * inserting one already present is skipped, while updateEvent overwrites or inserts the whole row.
 * The outbox is read oldest first, a page at a time, and its entries are removed by key list. Meta
 * is a plain key-value table written with replace.
 */
package ev.mana.stetick.android.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface EventSyncDao {
    /**
     * Returns the new row id, or -1 when a row with the same idempotencyKey already exists; that
     * row is left unchanged.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertEvent(e: EventEntity): Long

    /**
     * REPLACE deletes any conflicting row and inserts this one, so it also inserts when no row
     * exists.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun updateEvent(e: EventEntity)

    @Query("SELECT COUNT(*) FROM events")
    suspend fun countEvents(): Int

    /**
     * occurredAt is text, so the order is string order.
     */
    @Query("SELECT * FROM events WHERE attributedToUserId = :uid ORDER BY occurredAt")
    suspend fun eventsByUser(uid: String): List<EventEntity>

    @Query("SELECT COUNT(*) FROM events WHERE attributedToUserId = :uid")
    suspend fun countByUser(uid: String): Int

    /**
     * Matches ids starting with "anon:"; SQLite LIKE ignores ASCII case.
     */
    @Query("SELECT * FROM events WHERE attributedToUserId LIKE 'anon:%'")
    suspend fun anonEvents(): List<EventEntity>

    @Query("SELECT * FROM events WHERE aggregateId = :agg ORDER BY occurredAt")
    suspend fun eventsForAggregate(agg: String): List<EventEntity>

    /**
     * The caller supplies the wildcard, for example "order-1%". Any % or _ inside the prefix also
     * acts as a wildcard.
     */
    @Query("SELECT * FROM events WHERE aggregateId LIKE :pattern ORDER BY occurredAt")
    suspend fun eventsForPrefix(pattern: String): List<EventEntity>

    @Query("DELETE FROM events WHERE idempotencyKey IN (:keys)")
    suspend fun deleteEvents(keys: List<String>)

    @Query("DELETE FROM events")
    suspend fun clearEvents()

    // ---- outbox ----

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOutbox(o: OutboxEntity): Long

    /**
     * Matches on the primary key eventId and changes nothing if no row has it.
     */
    @Update
    suspend fun updateOutbox(o: OutboxEntity)

    /** Oldest first. */
    @Query("SELECT * FROM outbox ORDER BY createdAt, idempotencyKey LIMIT :limit")
    suspend fun pendingOutbox(limit: Int): List<OutboxEntity>

    @Query("SELECT * FROM outbox")
    suspend fun allOutbox(): List<OutboxEntity>

    @Query("SELECT COUNT(*) FROM outbox")
    suspend fun outboxCount(): Int

    /**
     * Looks up by idempotencyKey, which is not the primary key.
     */
    @Query("SELECT * FROM outbox WHERE idempotencyKey = :id")
    suspend fun outboxEntry(id: String): OutboxEntity?

    @Query("SELECT MAX(createdAt) FROM outbox")
    suspend fun maxOutboxCreatedAt(): Long?

    @Query("DELETE FROM outbox WHERE idempotencyKey IN (:ids)")
    suspend fun deleteOutbox(ids: List<String>)

    @Query("DELETE FROM outbox")
    suspend fun clearOutbox()

    // ---- meta ----

    @Query("SELECT v FROM meta WHERE k = :k")
    suspend fun metaGet(k: String): String?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun metaSet(m: MetaEntity)

    /**
     * The meta table is emptied with no condition.
     */
    @Query("DELETE FROM meta")
    suspend fun clearMeta()
}
