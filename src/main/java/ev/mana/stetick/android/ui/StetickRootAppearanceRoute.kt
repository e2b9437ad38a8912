/*
 * Shows the shared appearance screen, handing it the theme store read from the app container and a
 * back action that pops the navigation stack.
 */
package ev.mana.stetick.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ev.mana.ui.ManaAppearanceScreen

@Composable
internal fun AnimatedContentScope.StetickRootAppearanceRoute(
    backStackEntry: NavBackStackEntry,
    nav: NavHostController,
) {
    val themeStore = appContainer().themeStore
    ManaAppearanceScreen(
        themeStore = themeStore,
        onBack = { nav.popBackStack() },
    )
}
