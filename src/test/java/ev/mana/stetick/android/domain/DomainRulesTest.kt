/*
 * Pure JVM checks of the habit rules. They cover how Cadence advances a day's tap count and
 * restores itself from storage fields, and how Completion counts streaks and week stats. They also
 * cover how DayKey numbers weekdays and spans a week, and how StetickReducer.replayHabit folds an
 * event log into one habit.
 */
package ev.mana.stetick.android.domain

import ev.mana.eventsync.core.EventEnvelope
import kotlinx.datetime.LocalDate
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DomainRulesTest {
    @Test
    fun cadenceTapsWrapAndStorageKeysRoundTrip() {
        val daily = Cadence.Daily(3)
        // Daily(3) counts 0 to 1 to 2 to 3; a tap at 3 wraps to 0, and so does one at 5, above the
        // target.
        assertEquals(listOf(1, 2, 3, 0, 0), listOf(0, 1, 2, 3, 5).map(daily::nextTapCount))
        assertEquals(listOf(1, 0), listOf(0, 1).map(Cadence.Daily(0)::nextTapCount))
        // Weekly(3) toggles a single day between 0 and 1 instead of counting up to 3.
        assertEquals(listOf(1, 0), listOf(0, 2).map(Cadence.Weekly(3)::nextTapCount))
        for (c in listOf(daily, Cadence.Weekly(4), Cadence.SpecificDays(setOf(2, 6)))) {
            // fromStorage takes only the field its key needs: 3 per day, 4 per week, or the
            // weekday list, whose order does not matter.
            assertEquals(c, Cadence.fromStorage(c.storageKey, 3, 4, listOf(6, 2)))
        }
        // An unknown key falls back to Daily with the per-day count.
        assertEquals(Cadence.Daily(2), Cadence.fromStorage("monthly", 2, 4, emptyList()))
    }

    @Test
    fun streakSkipsUnscheduledAndWeekCountsDays() {
        // 2024-05-15 is a Wednesday; Mon/Wed/Fri = 2/4/6.
        val wed = LocalDate(2024, 5, 15)
        val monWedFri = Cadence.SpecificDays(setOf(2, 4, 6))
        val done = mapOf("2024-05-13" to 1, "2024-05-10" to 1, "2024-05-08" to 1, "2024-05-03" to 1)
        // Today, not yet done, neither counts nor breaks the run. Monday and the previous Friday
        // and Wednesday count, and the missing Monday before them ends the streak at 3, leaving
        // the older Friday out.
        assertEquals(3, Completion.streak(monWedFri, done, wed))
        assertEquals(4, Completion.streak(monWedFri, done + ("2024-05-15" to 1), wed))
        val twice = Cadence.Daily(2)
        // With two a day, today's single tap is pending, yesterday's 2 counts and the 1 before it
        // falls short, giving 1.
        assertEquals(1, Completion.streak(twice, mapOf("2024-05-15" to 1, "2024-05-14" to 2, "2024-05-13" to 1), wed))

        val week = mapOf("2024-05-12" to 1, "2024-05-13" to 3, "2024-05-15" to 1, "2024-05-20" to 1)
        // Only the Monday-to-Sunday week counts, so the Sunday before and the next Monday are
        // outside; Monday's 3 taps count as one day, giving 2 of 3.
        assertEquals(WeekStats(2, 3), Completion.weekStats(Cadence.Weekly(3), week, wed))
        assertNull(Completion.weekStats(twice, week, wed))

        // Sunday is 1, Monday 2, Saturday 7.
        assertEquals(listOf(1, 2, 7), listOf("2024-05-12", "2024-05-13", "2024-05-18").map(DayKey::weekday))
        val days = (13..19).map { "2024-05-$it" }
        assertEquals(days, DayKey.weekDays(LocalDate(2024, 5, 19)))
        assertEquals(days, DayKey.weekDays(LocalDate(2024, 5, 13)))
    }

    @Test
    fun replayHabitFoldsTheLog() {
        val fields = HabitFieldsPayload(
            "Lesen", "book.fill", "#22c55e", "doMore", "daily", 2, 5, emptyList(), stepGoal = 0,
            reminderEnabled = false, reminderHour = 9, reminderMinute = 0, sortOrder = 0, createdAt = 1.0,
        )
        fun f(p: HabitFieldsPayload) = stetickJson.encodeToJsonElement(HabitFieldsPayload.serializer(), p)
        fun day(key: String, n: Int) = stetickJson.encodeToJsonElement(DayCountPayload.serializer(), DayCountPayload(key, n))
        val log = listOf(
            ev("HabitCreated", f(fields)),
            ev("DayCountSet", day("2024-05-01", 2)),
            ev("DayCountSet", day("2024-05-02", 1)),
            ev("HabitUpdated", f(fields.copy(title = "Lesen 20 Min"))),
            ev("HabitUpdated", buildJsonObject { put("title", "Kaputt") }),
            ev("DayCountSet", day("2024-05-01", 0)),
            ev("HabitArchived"),
        )
        val state = StetickReducer.replayHabit("habit:7", log)!!
        assertEquals("7" to "Lesen 20 Min", state.id to state.title)
        assertEquals(mapOf("2024-05-02" to 1), state.dayCounts)
        assertTrue(state.isArchived)
        // A delete is final: a later HabitCreated does not bring the habit back.
        assertNull(StetickReducer.replayHabit("habit:7", log + ev("HabitDeleted") + ev("HabitCreated", f(fields))))
        assertNull(StetickReducer.replayHabit("habits:7", log))
    }

    private var n = 0

    private fun ev(type: String, payload: JsonElement = JsonObject(emptyMap())) =
        EventEnvelope("e$n", "k${n++}", "habit:7", "stetick", type, "anon:g", null, "2024-05-01T00:00:00Z", payload)
}
