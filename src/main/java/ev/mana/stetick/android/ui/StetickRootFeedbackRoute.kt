/*
 * Renders the feedback screen for this destination, and its back action pops the controller's back
 * stack to return to the previous route.
 */
package ev.mana.stetick.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ev.mana.stetick.android.ui.screens.FeedbackScreen

@Composable
internal fun AnimatedContentScope.StetickRootFeedbackRoute(
    backStackEntry: NavBackStackEntry,
    nav: NavHostController,
) {
    FeedbackScreen(onBack = { nav.popBackStack() })
}
