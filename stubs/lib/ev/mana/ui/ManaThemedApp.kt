// Stand-in for the maker's library ev.mana.ui (not available): small working replacement, own code.
package ev.mana.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

/** Wraps [content] in a MaterialTheme from the store's theme and mode ("system" follows the device). */
@Composable
fun ManaThemedApp(themeStore: ManaThemeStore, content: @Composable () -> Unit) {
    val themeId by themeStore.themeId.collectAsState(initial = themeStore.defaultTheme)
    val mode by themeStore.mode.collectAsState(initial = MODE_SYSTEM)
    val systemDark = isSystemInDarkTheme()
    val dark = when (mode) {
        MODE_LIGHT -> false
        MODE_DARK -> true
        else -> systemDark
    }
    val theme = manaThemeFor(themeId)
    MaterialTheme(colorScheme = if (dark) theme.dark else theme.light, content = content)
}
