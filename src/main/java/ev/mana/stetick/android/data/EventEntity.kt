package ev.mana.stetick.android.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** One persisted local event. */
@Entity(tableName = "events", indices = [Index("aggregateId"), Index("appId")])
data class EventEntity(
    @PrimaryKey
    val idempotencyKey: String,
    val eventId: String,
    val aggregateId: String,
    val appId: String,
    val eventType: String,
    val attributedToUserId: String,
    val sequenceNumber: Long?,
    val occurredAt: String,
    /** The envelope serialized as JSON. */
    @ColumnInfo(name = "envelope")
    val envelopeJson: String,
)
