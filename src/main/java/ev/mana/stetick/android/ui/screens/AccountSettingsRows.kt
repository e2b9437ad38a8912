/*
 * Draws the account section of a settings list as four navigation rows with a divider between each
 * pair. The class holds only its constructor values: each row forwards clicks to its own callback,
 * and nothing is remembered between compositions.
 */
package ev.mana.stetick.android.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Person
import androidx.compose.runtime.Composable
import ev.mana.ui.ManaSettingsNavRow
import ev.mana.ui.ManaSettingsRowDivider

internal class AccountSettingsRows(
  private val onOpenManage: () -> Unit,
  private val signedIn: Boolean,
  private val onOpenTheme: () -> Unit,
  private val onOpenFeedback: () -> Unit,
  private val onOpenAbout: () -> Unit,
) {
  @Composable
  operator fun invoke() {
    // Only this row's supporting text depends on signedIn, offering sync and sign-out when signed
    // in and sign-in for cross-device sync otherwise.
    ManaSettingsNavRow(
      icon = Icons.Filled.Person,
      title = "Konto",
      onClick = onOpenManage,
      supporting = if (signedIn) "Sync & Abmelden" else "Anmelden für geräteübergreifenden Sync",
    )
    ManaSettingsRowDivider()
    ManaSettingsNavRow(
      icon = Icons.Filled.Palette,
      title = "Aussehen",
      onClick = onOpenTheme,
      supporting = "Modus & Farbwelt",
    )
    ManaSettingsRowDivider()
    ManaSettingsNavRow(
      icon = Icons.Filled.ChatBubbleOutline,
      title = "Feedback",
      onClick = onOpenFeedback,
    )
    ManaSettingsRowDivider()
    ManaSettingsNavRow(
      icon = Icons.Filled.Info,
      title = "Über stetick",
      onClick = onOpenAbout,
    )
  }
}
