package ev.mana.stetick.android.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** One key-value entry of the event store's meta table (e.g. the sync cursor). */
@Entity(tableName = "meta")
data class MetaEntity(
    @PrimaryKey
    @ColumnInfo(name = "k")
    val key: String,
    @ColumnInfo(name = "v")
    val value: String,
)
