/*
 * Shows the habit editor for an existing habit, reading its id from the back-stack entry's
 * arguments; a missing id reaches the editor as null, the same value the new-habit route passes.
 */
package ev.mana.stetick.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ev.mana.stetick.android.ui.screens.HabitEditorScreen

/** Editor for an existing habit; the id comes from the route arguments. */
internal class HabitEditEditorRouteContent(
  private val nav: NavHostController,
  private val refreshKey: MutableIntState
) {
  @Composable
  operator fun invoke(
    animatedContentScope: AnimatedContentScope,
    entry: NavBackStackEntry
  ) {
    val id = entry.arguments?.getString("id")
    // Saving increments the shared counter, for example from 4 to 5, before popping, so the
    // counter has already changed when the previous destination is shown again.
    val onRefresh = remember(nav) {
      {
        refreshKey.intValue = refreshKey.intValue + 1
        nav.popBackStack()
        Unit
      }
    }
    val onBack = remember(nav) {
      { nav.popBackStack(); Unit }
    }
    HabitEditorScreen(habitId = id, onRefresh = onRefresh, onBack = onBack)
  }
}
