/*
 * Holds one habit's stored fields as raw strings and numbers. Its getters turn the raw kind and
 * cadence into domain values again on every read.
 */
package ev.mana.stetick.android.domain

data class HabitState(
    val id: String = "",
    val title: String = "",
    val symbol: String = HabitCatalog.DEFAULT_SYMBOL,
    val colorHex: String = HabitCatalog.DEFAULT_COLOR,
    val kindRaw: String = "doMore",
    val cadenceRaw: String = "daily",
    val timesPerDay: Int = 1,
    val timesPerWeek: Int = 5,
    val weekdays: List<Int> = emptyList(),
    val limitText: String? = null,
    val stepGoal: Int = 10000,
    val periodStart: Double? = null,
    val periodEnd: Double? = null,
    val reminderEnabled: Boolean = false,
    val reminderHour: Int = 9,
    val reminderMinute: Int = 0,
    val sortOrder: Int = 0,
    val createdAt: Double = 0.0,
    val isArchived: Boolean = false,
    val dayCounts: Map<String, Int> = emptyMap(),   // day key -> count for that day
) {
    val kind: HabitKind get() = HabitKind.fromRaw(kindRaw)
    val cadence: Cadence get() = Cadence.fromStorage(cadenceRaw, timesPerDay, timesPerWeek, weekdays)
    /**
     * Days missing from dayCounts read as zero, so a day never logged and a day explicitly set to
     * zero look the same here.
     */
    fun count(dayKey: String): Int = dayCounts[dayKey] ?: 0
}
