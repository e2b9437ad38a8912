package ev.mana.stetick.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ev.mana.stetick.android.ui.BackTopBar
import ev.mana.stetick.android.ui.appContainer
import kotlinx.coroutines.launch

/**
 * Sends a free text through the feedback client (source "stetick" and the app version are added
 * there). A blank text keeps the button disabled, so nothing empty is sent.
 */
@Composable
fun FeedbackScreen(onBack: () -> Unit) {
    val feedback = appContainer().feedback
    val scope = rememberCoroutineScope()
    var text by remember { mutableStateOf("") }
    var result by remember { mutableStateOf<String?>(null) }

    Scaffold(
        topBar = { BackTopBar("Feedback", onBack) },
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).padding(16.dp).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                label = { Text("Dein Feedback") },
                minLines = 4,
                modifier = Modifier.fillMaxWidth(),
            )
            Button(
                onClick = {
                    scope.launch {
                        // send throws on failure; its message is shown as is.
                        result = try {
                            feedback.send(text)
                            text = ""
                            "Danke für dein Feedback!"
                        } catch (e: Exception) {
                            "Senden fehlgeschlagen: ${e.message}"
                        }
                    }
                },
                enabled = text.isNotBlank(),
            ) { Text("Senden") }
            result?.let { Text(it) }
        }
    }
}
