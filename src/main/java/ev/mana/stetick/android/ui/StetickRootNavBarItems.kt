/*
 * Draws one bottom-bar item per Tab entry, selected when its route equals the current route; a
 * null current route selects none.
 */
package ev.mana.stetick.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.NavigationBarItem
import androidx.compose.runtime.Composable
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController

@Composable
internal fun RowScope.StetickRootNavBarItems(
    current: String?,
    nav: NavHostController,
) {
    Tab.entries.forEach { tab ->
        NavigationBarItem(
            selected = current == tab.route,
            onClick = {
                nav.navigate(tab.route) {
                    // Clearing back to the start destination while saving state, then navigating
                    // single-top with restore, lets tabs switch without piling up duplicates and
                    // brings back each tab's saved state.
                    popUpTo(nav.graph.findStartDestination().id) { saveState = true }
                    launchSingleTop = true
                    restoreState = true
                }
            },
            icon = { NavTabIcon(tab) },
            label = { NavTabLabel(tab) },
        )
    }
}
