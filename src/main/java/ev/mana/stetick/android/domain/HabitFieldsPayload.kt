/*
 * Holds a habit's editable fields as one serializable value, keeping kind and cadence as raw
 * strings.
 */
package ev.mana.stetick.android.domain

import kotlinx.serialization.Serializable

/**
 * Only limitText, periodStart and periodEnd have defaults, so kotlinx decoding may omit just those
 * three; every other field must be present.
 */
@Serializable
data class HabitFieldsPayload(
    val title: String,
    val symbol: String,
    val colorHex: String,
    val kindRaw: String,
    val cadenceRaw: String,
    val timesPerDay: Int,
    val timesPerWeek: Int,
    val weekdays: List<Int>,
    val limitText: String? = null,
    val stepGoal: Int,
    val periodStart: Double? = null,
    val periodEnd: Double? = null,
    val reminderEnabled: Boolean,
    val reminderHour: Int,
    val reminderMinute: Int,
    val sortOrder: Int,
    val createdAt: Double,
)
