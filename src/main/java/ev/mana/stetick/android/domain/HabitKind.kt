/*
 * Maps each kind to a raw string and a German label; fromRaw needs an exact, case-sensitive match
 * and falls back to DO_MORE for any unknown string.
 */
package ev.mana.stetick.android.domain

enum class HabitKind(val raw: String) {
    DO_MORE("doMore"),
    LIMIT("limit"),
    STEPS("steps");

    val label: String get() = when (this) {
        DO_MORE -> "Etwas tun"
        LIMIT -> "Grenze einhalten"
        STEPS -> "Schritte"
    }

    companion object {
        fun fromRaw(raw: String): HabitKind = entries.firstOrNull { it.raw == raw } ?: DO_MORE
    }
}
