/*
 * Holds one reusable composable lambda that draws the filled Add icon with a fixed German content
 * description; the lambda is created once and shared by its callers.
 */
package ev.mana.stetick.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object ComposableSingletons {
    internal val addHabitIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Add,
            contentDescription = "Vorsatz hinzufügen",
        )
    }
}
