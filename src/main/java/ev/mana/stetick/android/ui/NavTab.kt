package ev.mana.stetick.android.ui

import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The label below already names the tab, so the icon carries no content description of its own.
 */
@Composable
internal fun NavTabIcon(tab: Tab) {
    Icon(tab.icon, contentDescription = null)
}

@Composable
internal fun NavTabLabel(tab: Tab) {
    Text(tab.label)
}
