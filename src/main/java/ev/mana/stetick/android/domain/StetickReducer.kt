package ev.mana.stetick.android.domain

import ev.mana.eventsync.core.EventEnvelope
import kotlinx.serialization.json.decodeFromJsonElement
import java.util.LinkedHashMap

/**
 * Folds a habit's event stream into its current `HabitState`: one
 * accumulator (`Acc`), one pass over the events, then a final snapshot.
 * Payloads that fail to decode are skipped.
 */
object StetickReducer {

    /** Decodes this envelope's payload, or `null` if it cannot be decoded. */
    private inline fun <reified T> EventEnvelope.decode(): T? =
        runCatching { stetickJson.decodeFromJsonElement<T>(payload) }.getOrNull()

    /**
     * Returns `null` if the aggregate is not a habit, if the stream contains a
     * `HabitDeleted` event, or if no creation/update payload was ever seen.
     */
    fun replayHabit(aggregate: String, events: List<EventEnvelope>): HabitState? {
        // Any aggregate that is not a habit id yields null before any event is read.
        val habitId = StetickEventType.habitId(aggregate) ?: return null

        val acc = Acc()
        // Events are applied in list order and later events overwrite earlier ones, so the list
        // must be in stream order.
        for (e in events) {
            reduce(acc, e)
        }

        // `deleted` is never cleared, so a deletion hides the habit even if create or update
        // events follow it.
        if (acc.deleted) return null
        val fields = acc.fields ?: return null

        return HabitState(
            id = habitId,
            title = fields.title,
            symbol = fields.symbol,
            colorHex = fields.colorHex,
            kindRaw = fields.kindRaw,
            cadenceRaw = fields.cadenceRaw,
            timesPerDay = fields.timesPerDay,
            timesPerWeek = fields.timesPerWeek,
            weekdays = fields.weekdays,
            limitText = fields.limitText,
            stepGoal = fields.stepGoal,
            periodStart = fields.periodStart,
            periodEnd = fields.periodEnd,
            reminderEnabled = fields.reminderEnabled,
            reminderHour = fields.reminderHour,
            reminderMinute = fields.reminderMinute,
            sortOrder = fields.sortOrder,
            createdAt = fields.createdAt,
            isArchived = acc.isArchived,
            dayCounts = acc.dayCounts.toMap(),
        )
    }

    private fun reduce(acc: Acc, event: EventEnvelope) {
        // Unknown event types fall through and change nothing.
        when (event.eventType) {
            StetickEventType.HABIT_CREATED, StetickEventType.HABIT_UPDATED -> {
                val p = event.decode<HabitFieldsPayload>()
                // Each decoded payload replaces all fields at once; an undecodable update keeps
                // the previous fields.
                if (p != null) acc.fields = p
            }
            StetickEventType.HABIT_ARCHIVED -> acc.isArchived = true
            StetickEventType.HABIT_UNARCHIVED -> acc.isArchived = false
            StetickEventType.HABIT_DELETED -> {
                acc.deleted = true
                return // A deleted habit stays deleted.
            }
            StetickEventType.DAY_COUNT_SET -> {
                val p = event.decode<DayCountPayload>() ?: return
                // A count of zero or less clears the day, so `dayCounts` only ever holds positive
                // counts.
                if (p.count <= 0) acc.dayCounts.remove(p.dayKey)
                else acc.dayCounts[p.dayKey] = p.count
            }
        }
    }

    /** Mutable reduce accumulator. `fields == null` until a creation/update
     * event has been seen. */
    private class Acc {
        var fields: HabitFieldsPayload? = null
        var isArchived: Boolean = false
        var deleted: Boolean = false
        /**
         * Keeps the order in which days were first set; re-setting a day keeps its position.
         */
        val dayCounts: LinkedHashMap<String, Int> = linkedMapOf()
    }
}
