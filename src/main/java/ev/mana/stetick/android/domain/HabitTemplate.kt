/*
 * Describes a ready-made habit using a typed kind and cadence rather than raw stored strings.
 */
package ev.mana.stetick.android.domain

data class HabitTemplate(
    val title: String,
    val symbol: String,
    val colorHex: String,
    val kind: HabitKind,
    val cadence: Cadence,
    val limitText: String? = null,
    val stepGoal: Int = 10000,
)
