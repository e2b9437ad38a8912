/*
 * Renders the account screen and maps its callbacks onto navigation: back pops the stack, and the
 * other four navigate to fixed route strings.
 */
package ev.mana.stetick.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ev.mana.stetick.android.ui.screens.AccountScreen

@Composable
internal fun AnimatedContentScope.StetickRootAccountRoute(
    backStackEntry: NavBackStackEntry,
    nav: NavHostController,
) {
    // Each string must name a destination registered in the host's graph, or navigate throws.
    AccountScreen(
        onBack = { nav.popBackStack() },
        onManageAccounts = { nav.navigate("account-manage") },
        onAppearance = { nav.navigate("theme") },
        onFeedback = { nav.navigate("feedback") },
        onAbout = { nav.navigate("about") },
    )
}
