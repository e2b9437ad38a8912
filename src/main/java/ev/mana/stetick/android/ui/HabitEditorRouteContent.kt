/*
 * Shows the habit editor with no habit id, for creating one. Save and back both pop the back
 * stack; only save also increments the counter shared through refreshKey.
 */
package ev.mana.stetick.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ev.mana.stetick.android.ui.screens.HabitEditorScreen

/** Editor for a new habit. */
internal class HabitEditorRouteContent(
  private val nav: NavHostController,
  private val refreshKey: MutableIntState
) {
  @Composable
  operator fun invoke(
    animatedContentScope: AnimatedContentScope,
    entry: NavBackStackEntry
  ) {
    val onRefresh = remember(nav) {
      {
        refreshKey.intValue = refreshKey.intValue + 1
        nav.popBackStack()
        // The explicit Unit makes the lambda's type () -> Unit instead of returning popBackStack's
        // Boolean.
        Unit
      }
    }
    val onBack = remember(nav) {
      { nav.popBackStack(); Unit }
    }
    HabitEditorScreen(habitId = null, onRefresh = onRefresh, onBack = onBack)
  }
}
