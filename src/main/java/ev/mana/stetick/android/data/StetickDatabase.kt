package ev.mana.stetick.android.data

import androidx.room.Database
import androidx.room.RoomDatabase

/** Room database holding the event log, the outbox and meta entries. */
@Database(
    entities = [EventEntity::class, OutboxEntity::class, MetaEntity::class],
    version = 1,
    exportSchema = false,
)
/**
 * Changing any entity's columns requires raising version and providing a migration.
 */
abstract class StetickDatabase : RoomDatabase() {
    abstract fun dao(): EventSyncDao
}
