// Stand-in for the maker's library ev.mana.ui (not available): small working replacement, own code.
package ev.mana.ui

import androidx.compose.foundation.clickable
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

/** A clickable settings row: icon, title and an optional supporting line. */
@Composable
fun ManaSettingsNavRow(icon: ImageVector, title: String, onClick: () -> Unit, supporting: String? = null) {
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = supporting?.let { { Text(it) } },
        leadingContent = { Icon(icon, contentDescription = null) },
        modifier = Modifier.clickable(onClick = onClick),
    )
}

/** The line between two settings rows. */
@Composable
fun ManaSettingsRowDivider() {
    HorizontalDivider()
}
