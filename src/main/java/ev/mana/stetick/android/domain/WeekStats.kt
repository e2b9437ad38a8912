package ev.mana.stetick.android.domain

import kotlin.math.max

/**
 * Progress toward a weekly target: how many days were satisfied and how many
 * are required.
 */
data class WeekStats(
    val satisfiedDays: Int,   // days satisfied this week
    val target: Int,   // target for the week
) {
    /**
     * A target of 0 or less is always met.
     */
    val isMet: Boolean get() = satisfiedDays >= target
    /**
     * Clamped at zero, e.g. 5 of 3 gives 0.
     */
    val remaining: Int get() = max(0, target - satisfiedDays)
}
