package ev.mana.stetick.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import ev.mana.stetick.android.ui.BackTopBar
import ev.mana.stetick.android.ui.appContainer
import kotlinx.coroutines.launch

/**
 * Signed out: the sign-in form. Signed in: the account's email and "Abmelden". Both actions bump
 * [check], which re-reads the signed-in state.
 */
@Composable
fun AccountManageScreen(onBack: () -> Unit) {
    val container = appContainer()
    val auth = container.auth
    val engine = container.engine
    val tokenStore = container.tokenStore
    val scope = rememberCoroutineScope()

    // MutableState objects, as AccountManageSignInAction writes and reads them itself.
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }

    // null until the first read, so neither view flashes before the state is known.
    var signedIn by remember { mutableStateOf<Boolean?>(null) }
    var accountEmail by remember { mutableStateOf<String?>(null) }
    var check by remember { mutableIntStateOf(0) }

    LaunchedEffect(check) {
        signedIn = auth.currentSubject() != null
        accountEmail = tokenStore.email()
    }

    Scaffold(
        topBar = { BackTopBar("Konto", onBack) },
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).padding(16.dp).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            when (signedIn) {
                true -> {
                    Text("Angemeldet als", style = MaterialTheme.typography.labelMedium)
                    Text(accountEmail ?: "", style = MaterialTheme.typography.titleMedium)
                    OutlinedButton(
                        onClick = {
                            scope.launch {
                                AccountManageSignOutAction(engine, auth)()
                                password.value = ""
                                check++
                            }
                        },
                    ) { Text("Abmelden") }
                }
                false -> {
                    OutlinedTextField(
                        value = email.value,
                        onValueChange = { email.value = it },
                        label = { Text("E-Mail") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        value = password.value,
                        onValueChange = { password.value = it },
                        label = { Text("Passwort") },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Button(
                        onClick = {
                            scope.launch {
                                AccountManageSignInAction(auth, busy, message, email, password, engine)()
                                check++
                            }
                        },
                        enabled = !busy.value,
                    ) { Text("Anmelden") }
                    if (busy.value) CircularProgressIndicator()
                }
                null -> {}
            }
            message.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}
