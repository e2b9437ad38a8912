package ev.mana.stetick.android.ui.screens

/** UI-State für den Cadence-Editor. */
enum class CadenceMode(val label: String) {
    /**
     * Each label is the German text shown for its mode in the cadence editor.
     */
    DAILY("Täglich"), WEEKLY("Wöchentlich"), DAYS("Feste Tage"),
}
