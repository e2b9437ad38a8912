// Stand-in for the maker's library ev.mana.ui (not available): small working replacement, own code.
package ev.mana.ui

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import ev.mana.tokens.ManaTheme
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** One DataStore per process for this file name (DataStore fails when two open the same file). */
private val Context.manaThemeDataStore by preferencesDataStore(name = "mana-theme")

/** Mode wire values: follow the system, always light, always dark. */
const val MODE_SYSTEM = "system"
const val MODE_LIGHT = "light"
const val MODE_DARK = "dark"

/** The theme for [id]; unknown ids fall back to [ManaTheme.STETIG]. */
internal fun manaThemeFor(id: String?): ManaTheme =
    ManaTheme.entries.firstOrNull { it.id == id } ?: ManaTheme.STETIG

/**
 * The chosen theme id and mode, persisted in DataStore Preferences. With a [ThemePassClient]
 * (given through [syncThemePass]) the theme also follows the signed-in account.
 */
class ManaThemeStore(context: Context, appId: String, internal val defaultTheme: String) {
    private val dataStore = context.applicationContext.manaThemeDataStore
    private val themeKey = stringPreferencesKey("$appId.theme_id")
    private val modeKey = stringPreferencesKey("$appId.theme_mode")

    /** Set by [syncThemePass]; later [setTheme] calls push to it. */
    @Volatile
    private var themePass: ThemePassClient? = null

    /** The chosen theme id ([defaultTheme] until one is chosen). */
    val themeId: Flow<String> = dataStore.data.map { it[themeKey] ?: defaultTheme }

    /** The chosen mode: [MODE_SYSTEM], [MODE_LIGHT] or [MODE_DARK]. */
    val mode: Flow<String> = dataStore.data.map { it[modeKey] ?: MODE_SYSTEM }

    /** Stores [id] and, once [syncThemePass] has run, sends it to the account (errors ignored). */
    suspend fun setTheme(id: String) {
        dataStore.edit { it[themeKey] = id }
        themePass?.push(id)
    }

    suspend fun setMode(mode: String) {
        dataStore.edit { it[modeKey] = mode }
    }

    /**
     * Takes the theme the account keeps (when signed in and the server has a known one) and
     * remembers [client] for later changes. Offline or signed out it returns quietly.
     */
    suspend fun syncThemePass(client: ThemePassClient) {
        themePass = client
        val id = client.fetch() ?: return
        if (ManaTheme.entries.any { it.id == id }) dataStore.edit { it[themeKey] = id }
    }
}
