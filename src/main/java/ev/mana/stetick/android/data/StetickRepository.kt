/*
 * Stores habits as events in the shared engine and rebuilds each habit's state by replaying its
 * aggregate's event log through the reducer. Writes go through emit, which serializes a payload
 * with stetickJson and wraps it in an engine envelope. Reads fetch events either for one aggregate
 * or for every aggregate under the "habit" prefix. Creation builds a complete field payload, emits
 * it and then reads the habit back by replay. Updates resend the whole field set taken from a
 * HabitState. Archive, unarchive and delete carry empty JSON objects, so their effect depends
 * entirely on the event type.
 */
package ev.mana.stetick.android.data

import ev.mana.eventsync.engine.EventSyncEngine
import ev.mana.stetick.android.domain.Cadence
import ev.mana.stetick.android.domain.DayCountPayload
import ev.mana.stetick.android.domain.DayKey
import ev.mana.stetick.android.domain.HabitCatalog
import ev.mana.stetick.android.domain.HabitFieldsPayload
import ev.mana.stetick.android.domain.HabitKind
import ev.mana.stetick.android.domain.HabitState
import ev.mana.stetick.android.domain.HabitTemplate
import ev.mana.stetick.android.domain.StetickEventType
import ev.mana.stetick.android.domain.StetickReducer
import ev.mana.stetick.android.domain.stetickJson
import kotlinx.datetime.Clock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.serializer
import java.util.UUID

/**
 * Event-sourced habit repository running over the shared engine.
 *
 * Uses reminder hour `9`, default period `5` and sorted specific-day weekdays when building payloads.
 * State is derived by replaying events through [StetickReducer].
 */
class StetickRepository(private val engine: EventSyncEngine) {

    // ── Internals ─────────────────────────────────────────────────────────
    private suspend inline fun <reified T> emit(aggregate: String, type: String, payload: T) {
        // Because T is reified, the serializer is resolved from the module at each call site. The
        // empty JsonObject payloads therefore use the JSON object serializer, and data payloads
        // use their own.
        val element = stetickJson.encodeToJsonElement(stetickJson.serializersModule.serializer<T>(), payload)
        engine.emit(engine.makeEnvelope(aggregate, type, element))
    }

    /**
     * Milliseconds are divided by 1000.0 to keep the fraction, so 1500 ms becomes 1.5 seconds.
     */
    private fun nowEpochSeconds(): Double = Clock.System.now().toEpochMilliseconds() / 1000.0

    /** Habits replayed from the log (archived ones only if requested), sorted by `sortOrder` then `createdAt`. */
    suspend fun listHabits(includeArchived: Boolean = false): List<HabitState> {
        // The engine returns a map from aggregate name to that aggregate's events for every
        // aggregate whose name starts with "habit".
        val logs = engine.eventsForAggregatePrefix("habit")
        // Aggregates for which the reducer returns null are dropped. Two habits with equal
        // sortOrder are ordered by the earlier createdAt first.
        return logs.entries
            .mapNotNull { (aggregate, events) -> StetickReducer.replayHabit(aggregate, events) }
            .filter { includeArchived || !it.isArchived }
            .sortedWith(compareBy({ it.sortOrder }, { it.createdAt }))
    }

    /** Replayed state for a single habit, or `null` if the reducer yields none. */
    suspend fun getHabit(id: String): HabitState? =
        StetickReducer.replayHabit(StetickEventType.aggregate(id), engine.eventsForAggregate(StetickEventType.aggregate(id)))

    /** Creates a habit, emits its `HabitCreated` envelope and returns the replayed state. */
    suspend fun createHabit(
        title: String,
        symbol: String = HabitCatalog.DEFAULT_SYMBOL,
        colorHex: String = HabitCatalog.DEFAULT_COLOR,
        kind: HabitKind = HabitKind.DO_MORE,
        cadence: Cadence = Cadence.Daily(1),
        limitText: String? = null,
        stepGoal: Int = 10_000,
        periodStart: Double? = null,
        periodEnd: Double? = null,
        sortOrder: Int = 0,
    ): HabitState? {
        // The new id is an uppercased random UUID string, and the aggregate name is derived from
        // it.
        val id = UUID.randomUUID().toString().uppercase()
        // The cadence is split into the three storage columns, and unused columns get fixed filler
        // values.
        val c = cadenceFields(cadence)
        val payload = HabitFieldsPayload(
            title = title, symbol = symbol, colorHex = colorHex,
            kindRaw = kind.raw, cadenceRaw = cadence.storageKey,
            timesPerDay = c.timesPerDay, timesPerWeek = c.timesPerWeek,
            weekdays = c.weekdays, limitText = limitText, stepGoal = stepGoal,
            periodStart = periodStart, periodEnd = periodEnd,
            reminderEnabled = false, reminderHour = 9, reminderMinute = 0,
            sortOrder = sortOrder, createdAt = nowEpochSeconds(),
        )
        val env = engine.makeEnvelope(
            StetickEventType.aggregate(id),
            StetickEventType.HABIT_CREATED,
            stetickJson.encodeToJsonElement(HabitFieldsPayload.serializer(), payload),
        )
        // The state is not built locally. It is read back from the log after emitting, so the
        // result is whatever the reducer makes of the stored events and may be null.
        engine.emit(env)
        return getHabit(id)
    }

    /** Creates a habit seeded from a template. */
    suspend fun createFromTemplate(template: HabitTemplate, sortOrder: Int): HabitState? =
        createHabit(
            title = template.title,
            symbol = template.symbol,
            colorHex = template.colorHex,
            kind = template.kind,
            cadence = template.cadence,
            limitText = template.limitText,
            stepGoal = template.stepGoal,
            sortOrder = sortOrder,
        )

    /**
     * Emits a full snapshot of the state's fields rather than a diff, so createdAt, reminder
     * settings and raw cadence columns are all resent as they stand. The id travels only in the
     * aggregate name.
     */
    suspend fun updateHabit(state: HabitState) {
        emit(StetickEventType.aggregate(state.id), StetickEventType.HABIT_UPDATED, state.toFields())
    }

    /** Advances today's count to the cadence's next tap value. */
    suspend fun toggleToday(habit: HabitState, dayKey: String = DayKey.today()) {
        // The cadence decides the next value from today's current count. It is then written as an
        // absolute count, not as an increment.
        val next = habit.cadence.nextTapCount(habit.count(dayKey))
        setDayCount(habit.id, dayKey, next)
    }

    /** Sets a raw day count (amount-style habits), clamped at 0. */
    suspend fun setDayCount(habitId: String, dayKey: String, count: Int) {
        // The count is absolute for that day, and negative input is stored as zero, so -3 becomes
        // 0.
        emit(
            StetickEventType.aggregate(habitId),
            StetickEventType.DAY_COUNT_SET,
            DayCountPayload(dayKey = dayKey, count = maxOf(0, count)),
        )
    }

    suspend fun archive(habitId: String) =
        emit(StetickEventType.aggregate(habitId), StetickEventType.HABIT_ARCHIVED, JsonObject(emptyMap()))

    suspend fun unarchive(habitId: String) =
        emit(StetickEventType.aggregate(habitId), StetickEventType.HABIT_UNARCHIVED, JsonObject(emptyMap()))

    suspend fun delete(habitId: String) =
        emit(StetickEventType.aggregate(habitId), StetickEventType.HABIT_DELETED, JsonObject(emptyMap()))

    // ── Cadence ↔ storage columns ──
    private data class CadenceFields(val timesPerDay: Int, val timesPerWeek: Int, val weekdays: List<Int>)

    /**
     * Examples: Daily(3) gives (3, 5, []), Weekly(2) gives (1, 2, []), and SpecificDays([5, 1, 3])
     * gives (1, 5, [1, 3, 5]). As an expression, the when must cover every Cadence subtype.
     */
    private fun cadenceFields(cadence: Cadence): CadenceFields = when (cadence) {
        is Cadence.Daily -> CadenceFields(cadence.timesPerDay, 5, emptyList())
        is Cadence.Weekly -> CadenceFields(1, cadence.timesPerWeek, emptyList())
        is Cadence.SpecificDays -> CadenceFields(1, 5, cadence.weekdays.sorted())
    }

    /**
     * Copies the stored raw columns straight from the state, so the cadence is not re-derived
     * through cadenceFields and keeps whatever filler values it already holds.
     */
    private fun HabitState.toFields() = HabitFieldsPayload(
        title = title, symbol = symbol, colorHex = colorHex,
        kindRaw = kindRaw, cadenceRaw = cadenceRaw,
        timesPerDay = timesPerDay, timesPerWeek = timesPerWeek,
        weekdays = weekdays, limitText = limitText, stepGoal = stepGoal,
        periodStart = periodStart, periodEnd = periodEnd,
        reminderEnabled = reminderEnabled, reminderHour = reminderHour,
        reminderMinute = reminderMinute, sortOrder = sortOrder, createdAt = createdAt,
    )
}
