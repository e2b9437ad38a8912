/*
 * Shows the calendar screen keyed by a shared refresh counter; reading intValue during composition
 * makes each counter change recompose it with the new key.
 */
package ev.mana.stetick.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.navigation.NavBackStackEntry
import ev.mana.stetick.android.ui.screens.CalendarScreen

@Composable
internal fun AnimatedContentScope.StetickRootCalendarRoute(
    backStackEntry: NavBackStackEntry,
    refreshKey: MutableIntState,
) {
    CalendarScreen(refreshKey = refreshKey.intValue)
}
