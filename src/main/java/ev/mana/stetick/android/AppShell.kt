package ev.mana.stetick.android

import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import ev.mana.stetick.android.ui.AboutRouteContent
import ev.mana.stetick.android.ui.ComposableSingletons
import ev.mana.stetick.android.ui.HabitEditEditorRouteContent
import ev.mana.stetick.android.ui.HabitEditorRouteContent
import ev.mana.stetick.android.ui.StetickRootAccountManageRoute
import ev.mana.stetick.android.ui.StetickRootAccountRoute
import ev.mana.stetick.android.ui.StetickRootAppearanceRoute
import ev.mana.stetick.android.ui.StetickRootCalendarRoute
import ev.mana.stetick.android.ui.StetickRootFeedbackRoute
import ev.mana.stetick.android.ui.StetickRootNavBarItems
import ev.mana.stetick.android.ui.StetickRootTodayRoute
import ev.mana.stetick.android.ui.Tab

/**
 * The app's frame: top bar and bottom bar on the two tabs, the add button on Today, and every
 * route. One refreshKey is shared by all routes; the editors bump it after a save, and Today and
 * the calendar reload when it changes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppShell() {
    val nav = rememberNavController()
    val refreshKey = remember { mutableIntStateOf(0) }
    val current = nav.currentBackStackEntryAsState().value?.destination?.route
    // Only the tabs show the bars; editor and account screens bring their own top bar.
    val onTab = Tab.entries.any { it.route == current }

    Scaffold(
        topBar = {
            if (onTab) {
                TopAppBar(
                    title = { Text("stetick") },
                    actions = {
                        IconButton(onClick = { nav.navigate("account") }) {
                            Icon(Icons.Filled.AccountCircle, contentDescription = "Konto")
                        }
                    },
                )
            }
        },
        bottomBar = {
            if (onTab) {
                NavigationBar { StetickRootNavBarItems(current, nav) }
            }
        },
        floatingActionButton = {
            if (current == "home") {
                FloatingActionButton(onClick = { nav.navigate("editor") }, content = ComposableSingletons.addHabitIcon)
            }
        },
    ) { padding ->
        NavHost(
            navController = nav,
            startDestination = "home",
            // The insets already in the padding are consumed, so a screen's own Scaffold does not
            // add them a second time.
            modifier = Modifier.padding(padding).consumeWindowInsets(padding),
        ) {
            composable("home") { StetickRootTodayRoute(it, nav, refreshKey) }
            composable("calendar") { StetickRootCalendarRoute(it, refreshKey) }
            composable("editor") { HabitEditorRouteContent(nav, refreshKey)(this, it) }
            composable(
                "editor/{id}",
                arguments = listOf(navArgument("id") { type = NavType.StringType }),
            ) { HabitEditEditorRouteContent(nav, refreshKey)(this, it) }
            composable("account") { StetickRootAccountRoute(it, nav) }
            composable("account-manage") { StetickRootAccountManageRoute(it, nav) }
            composable("theme") { StetickRootAppearanceRoute(it, nav) }
            composable("feedback") { StetickRootFeedbackRoute(it, nav) }
            composable("about") { AboutRouteContent(nav)(this, it) }
        }
    }
}
