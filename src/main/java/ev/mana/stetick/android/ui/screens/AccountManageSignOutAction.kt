/*
 * Signs out of the sync engine first, then ends the auth session with server-side revocation
 * requested.
 */
package ev.mana.stetick.android.ui.screens

import ev.mana.core.auth.AuthClient
import ev.mana.eventsync.engine.EventSyncEngine

internal class AccountManageSignOutAction(
  private val engine: EventSyncEngine,
  private val auth: AuthClient,
) {
  suspend operator fun invoke() {
    engine.signOut()
    auth.signOut(revokeOnServer = true)
  }
}
