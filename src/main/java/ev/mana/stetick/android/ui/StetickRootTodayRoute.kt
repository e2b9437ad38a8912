/*
 * Shows the today screen keyed by the shared refresh counter and routes its add and edit callbacks
 * to the editor destination.
 */
package ev.mana.stetick.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ev.mana.stetick.android.ui.screens.TodayScreen

@Composable
internal fun AnimatedContentScope.StetickRootTodayRoute(
    backStackEntry: NavBackStackEntry,
    nav: NavHostController,
    refreshKey: MutableIntState,
) {
    TodayScreen(
        reloadKey = refreshKey.intValue,
        onAddNew = { nav.navigate("editor") },
        onEdit = { id -> nav.navigate("editor/$id") },
    )
}
