package ev.mana.stetick.android.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** An outbox entry waiting to be sent. */
@Entity(tableName = "outbox")
data class OutboxEntity(
    @PrimaryKey
    val eventId: String,
    val idempotencyKey: String,
    /** The envelope serialized as JSON. */
    @ColumnInfo(name = "marker")
    val envelopeJson: String,
    val attempts: Int,
    val lastError: String?,
    val createdAt: Long,
)
