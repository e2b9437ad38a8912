// Stand-in for the maker's library ev.mana.ui (not available): small working replacement, own code.
package ev.mana.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import ev.mana.tokens.ManaTheme
import kotlinx.coroutines.launch

private val MODES = listOf(MODE_SYSTEM to "Automatisch", MODE_LIGHT to "Hell", MODE_DARK to "Dunkel")

/** "Aussehen": picks the mode and the Farbwelt ([ManaTheme]); each choice is stored at once. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ManaAppearanceScreen(themeStore: ManaThemeStore, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val themeId by themeStore.themeId.collectAsState(initial = themeStore.defaultTheme)
    val mode by themeStore.mode.collectAsState(initial = MODE_SYSTEM)
    val theme = manaThemeFor(themeId)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Aussehen") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück")
                    }
                },
            )
        },
    ) { padding ->
        Column(Modifier.padding(padding).verticalScroll(rememberScrollState())) {
            SectionTitle("Modus")
            MODES.forEach { (wire, label) ->
                ChoiceRow(label, selected = mode == wire) { scope.launch { themeStore.setMode(wire) } }
            }
            SectionTitle("Farbwelt")
            ManaTheme.entries.forEach { t ->
                ChoiceRow(t.label, selected = theme == t) { scope.launch { themeStore.setTheme(t.id) } }
            }
        }
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(
        text,
        modifier = Modifier.padding(start = 16.dp, top = 16.dp, bottom = 4.dp),
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary,
    )
}

@Composable
private fun ChoiceRow(label: String, selected: Boolean, onClick: () -> Unit) {
    ListItem(
        headlineContent = { Text(label) },
        leadingContent = { RadioButton(selected = selected, onClick = null) },
        modifier = Modifier.selectable(selected = selected, role = Role.RadioButton, onClick = onClick),
    )
}
