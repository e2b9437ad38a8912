package ev.mana.stetick.android.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Lightweight user preferences (theme mode), backed by Jetpack DataStore
 * Preferences.
 */
private val Context.prefsDataStore by preferencesDataStore(name = "stetick-prefs")

class PrefsStore(private val context: Context) {

    // Stores the enum's wire string, not its name or label, so renaming constants or translating
    // labels keeps saved choices.
    private val THEME = stringPreferencesKey("theme_mode")

    /** Flow of the currently-saved theme mode, defaulting to SYSTEM on miss. */
    val themeMode: Flow<ThemeMode> = context.prefsDataStore.data.map { prefs ->
        ThemeMode.fromWire(prefs[THEME])
    }

    suspend fun setThemeMode(mode: ThemeMode) {
        // Suspends until the write lands; themeMode then emits the new value.
        context.prefsDataStore.edit { prefs -> prefs[THEME] = mode.wire }
    }
}
