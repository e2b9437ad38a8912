package ev.mana.stetick.android.domain

import kotlin.math.max

/**
 * How often a habit must be completed.
 */
sealed interface Cadence {
	/** Storage key read back by [Companion.fromStorage]. */
	val storageKey: String

	/**
	 * The next per-day tap count after one tap on [current]: Daily counts up
	 * to its target and then wraps to 0; Weekly/SpecificDays toggle 0 ↔ 1.
	 */
	fun nextTapCount(current: Int): Int = when (this) {
		is Daily -> if (current >= max(1, timesPerDay)) 0 else current + 1
		is Weekly, is SpecificDays -> if (current > 0) 0 else 1
	}

	/**
	 * A timesPerDay of 0 or less behaves as 1. With 3, taps go 0→1→2→3→0.
	 */
	data class Daily(val timesPerDay: Int) : Cadence {
		/**
		 * Each storageKey must match a key handled in fromStorage. Any unrecognized key is read
		 * back as Daily.
		 */
		override val storageKey: String get() = "daily"
	}

	data class Weekly(val timesPerWeek: Int) : Cadence {
		override val storageKey: String get() = "weekly"
	}

	/** Complete on each of [weekdays], once per such day. */
	data class SpecificDays(val weekdays: Set<Int>) : Cadence {
		override val storageKey: String get() = "specificDays"
	}

	/**
	 * Callers pass all three stored counts; only the one matching the key is used.
	 */
	companion object {
		/** Stored values → cadence, defaulting to daily. */
		fun fromStorage(
			key: String,
			timesPerDay: Int,
			timesPerWeek: Int,
			weekdays: List<Int>,
		): Cadence = when (key) {
			"weekly" -> Weekly(timesPerWeek)
			"specificDays" -> SpecificDays(weekdays.toSet())
			else -> Daily(timesPerDay)
		}
	}
}
