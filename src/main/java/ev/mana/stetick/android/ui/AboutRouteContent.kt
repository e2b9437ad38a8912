/*
 * Renders the About destination for a navigation graph entry, giving the screen a back callback
 * that pops the back stack; the animation scope and entry parameters go unused.
 */
package ev.mana.stetick.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ev.mana.stetick.android.ui.screens.AboutScreen

/** About destination. */
internal class AboutRouteContent(private val nav: NavHostController) {
  @Composable
  operator fun invoke(
    animatedContentScope: AnimatedContentScope,
    entry: NavBackStackEntry
  ) {
    val onBack = remember(nav) {
      { nav.popBackStack(); Unit }
    }
    AboutScreen(onBack = onBack)
  }
}
