package ev.mana.stetick.android.domain

import kotlin.math.max
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.minus

/**
 * The canonical mapping from per-day completion counts to day targets,
 * scheduling and streaks. Unscheduled days never break a streak (they're
 * skipped, not counted as misses). Weekly cadences are tallied per week —
 * see [weekStats].
 */
object Completion {
	/** The per-DAY target a cadence implies. */
	fun dayTarget(cadence: Cadence): Int = when (cadence) {
		is Cadence.Daily -> max(1, cadence.timesPerDay)
		is Cadence.Weekly, is Cadence.SpecificDays -> 1
	}

	/** Whether [dayKey] is a due day at all. */
	fun isScheduled(cadence: Cadence, dayKey: String): Boolean = when (cadence) {
		is Cadence.Daily, is Cadence.Weekly -> true
		is Cadence.SpecificDays -> cadence.weekdays.contains(DayKey.weekday(dayKey))
	}

	/**
	 * Daily(3) needs 3 taps in a day; Weekly and SpecificDays need 1.
	 */
	fun isDaySatisfied(cadence: Cadence, count: Int): Boolean = count >= dayTarget(cadence)

	/**
	 * Weekly-cadence tally of days with at least one completion in the week
	 * of [referenceDate]. Null when the cadence isn't weekly.
	 */
	fun weekStats(
		cadence: Cadence,
		countsByDay: Map<String, Int>,
		referenceDate: LocalDate = DayKey.todayDate(),
	): WeekStats? {
		if (cadence !is Cadence.Weekly) return null
		// This counts days rather than taps: three taps on one day count as 1 done.
		val done = DayKey.weekDays(referenceDate).count { (countsByDay[it] ?: 0) >= 1 }
		return WeekStats(done, max(1, cadence.timesPerWeek))
	}

	/**
	 * Current streak in consecutive scheduled days, walking back from
	 * [asOf] for at most 366 days. Unscheduled days are skipped.
	 */
	fun streak(
		cadence: Cadence,
		countsByDay: Map<String, Int>,
		asOf: LocalDate = DayKey.todayDate(),
	): Int {
		// A day missing from the map counts as 0.
		fun satisfied(target: Int, key: String): Boolean = (countsByDay[key] ?: 0) >= target
		val target = dayTarget(cadence)
		var streak = 0
		var day = asOf
		val todayKey = DayKey.key(asOf)
		// Today still in progress (scheduled, not yet satisfied): eligible
		// for neither penalty nor credit — start from the previous day.
		if (isScheduled(cadence, todayKey) && !satisfied(target, todayKey)) {
			day = day.minus(1, DateTimeUnit.DAY)
		}
		// Unscheduled days also use up iterations, so the cap is 366 calendar days. With
		// SpecificDays(emptySet()), no day is scheduled and the result is 0.
		repeat(366) {
			val key = DayKey.key(day)
			if (!isScheduled(cadence, key)) {
				day = day.minus(1, DateTimeUnit.DAY)
				return@repeat
			}
			// The first scheduled day that is not satisfied ends the streak.
			if (!satisfied(target, key)) return streak
			streak++
			day = day.minus(1, DateTimeUnit.DAY)
		}
		return streak
	}
}
