/*
 * Signs in with the entered email and password and keeps Compose state for a busy flag and an
 * error message. It sets busy, clears any old message, calls the auth client, then clears busy in
 * every branch of the status check.
 */
package ev.mana.stetick.android.ui.screens

import androidx.compose.runtime.MutableState
import ev.mana.core.auth.AuthClient
import ev.mana.core.auth.AuthStatus
import ev.mana.eventsync.engine.EventSyncEngine

internal class AccountManageSignInAction(
  private val auth: AuthClient,
  private val busy: MutableState<Boolean>,
  private val message: MutableState<String?>,
  private val email: MutableState<String>,
  private val password: MutableState<String>,
  private val engine: EventSyncEngine,
) {
  suspend operator fun invoke() {
    busy.value = true
    message.value = null
    // Only the email is trimmed; the password is sent exactly as typed.
    val emailText = email.value.trim()
    val passwordText = password.value
    when (val status = auth.signIn(emailText, passwordText)) {
      is AuthStatus.SignedIn -> {
        val subject = auth.currentSubject()
        // With no current subject the sync engine is not signed in, yet the call still finishes
        // normally.
        if (subject != null) engine.signIn(subject)
        busy.value = false
      }
      is AuthStatus.Failed -> {
        message.value = "Anmeldung fehlgeschlagen: ${status.error.message}"
        busy.value = false
      }
      is AuthStatus.TwoFactorRequired -> {
        message.value = "Zwei-Faktor wird noch nicht unterstützt"
        busy.value = false
      }
      else -> busy.value = false
    }
  }
}
