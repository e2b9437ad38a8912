/*
 * Names event types as string constants and converts habit ids to and from aggregate keys.
 */
package ev.mana.stetick.android.domain

object StetickEventType {
    const val HABIT_CREATED = "HabitCreated"
    const val HABIT_UPDATED = "HabitUpdated"
    const val HABIT_ARCHIVED = "HabitArchived"
    const val HABIT_UNARCHIVED = "HabitUnarchived"
    const val HABIT_DELETED = "HabitDeleted"
    const val DAY_COUNT_SET = "DayCountSet"

    /** Aggregate key for the habit with the given id. */
    fun aggregate(id: String): String = "habit:$id"
    /**
     * Yields null for any key that lacks the habit: prefix.
     */
    fun habitId(aggregate: String): String? =
        if (aggregate.startsWith("habit:")) aggregate.removePrefix("habit:") else null
}
