/*
 * Defines two tab destinations, each pairing a navigation route string with a label from
 * StetickStrings and a Material icon; entry order sets the order that values() returns.
 */
package ev.mana.stetick.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Today
import androidx.compose.ui.graphics.vector.ImageVector

import ev.mana.stetick.android.i18n.StetickStrings

enum class Tab(val route: String, val label: String, val icon: ImageVector) {
    HOME("home", StetickStrings.navToday, Icons.Filled.Today),
    CALENDAR("calendar", StetickStrings.tabCalendar, Icons.Filled.CalendarMonth),
}
