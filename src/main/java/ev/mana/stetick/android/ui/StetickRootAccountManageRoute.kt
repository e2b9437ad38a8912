/*
 * Renders the account management screen for this destination and wires the screen's back action to
 * popping the controller's back stack.
 */
package ev.mana.stetick.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ev.mana.stetick.android.ui.screens.AccountManageScreen

@Composable
internal fun AnimatedContentScope.StetickRootAccountManageRoute(
    backStackEntry: NavBackStackEntry,
    nav: NavHostController,
) {
    AccountManageScreen(onBack = { nav.popBackStack() })
}
