package ev.mana.stetick.android.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import ev.mana.stetick.android.ui.BackTopBar
import ev.mana.stetick.android.ui.appContainer

/**
 * Settings hub. signedIn is read once per visit, so coming back from "account-manage" shows the
 * new state.
 */
@Composable
fun AccountScreen(
    onBack: () -> Unit,
    onManageAccounts: () -> Unit,
    onAppearance: () -> Unit,
    onFeedback: () -> Unit,
    onAbout: () -> Unit,
) {
    val auth = appContainer().auth
    val signedIn by produceState(initialValue = false, auth) {
        value = auth.currentSubject() != null
    }

    Scaffold(
        topBar = { BackTopBar("Konto & Einstellungen", onBack) },
    ) { padding ->
        Column(modifier = Modifier.padding(padding)) {
            AccountSettingsRows(
                onOpenManage = onManageAccounts,
                signedIn = signedIn,
                onOpenTheme = onAppearance,
                onOpenFeedback = onFeedback,
                onOpenAbout = onAbout,
            )()
        }
    }
}
