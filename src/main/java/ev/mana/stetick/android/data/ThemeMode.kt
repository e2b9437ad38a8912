package ev.mana.stetick.android.data

/**
 * The user's theme preference.
 *
 * Persisted to DataStore as `theme_mode` (string wire form: "system" /
 * "light" / "dark"). Unknown values fall back to SYSTEM.
 */
enum class ThemeMode(val wire: String, val label: String) {
    /**
     * Changing a wire value makes saved choices read back as SYSTEM.
     */
    SYSTEM("system", "Automatisch"),
    LIGHT("light", "Hell"),
    DARK("dark", "Dunkel");

    companion object {
        /**
         * A null (never saved) matches no entry.
         */
        fun fromWire(s: String?): ThemeMode = entries.firstOrNull { it.wire == s } ?: SYSTEM
    }
}
