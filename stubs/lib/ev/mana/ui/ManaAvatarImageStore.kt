// Stand-in for the maker's library ev.mana.ui (not available): small working replacement, own code.
package ev.mana.ui

import ev.mana.core.auth.AuthClient
import io.ktor.client.HttpClient

/** Account avatar store: the app only constructs it, so it holds nothing. */
@Suppress("UNUSED_PARAMETER")
class ManaAvatarImageStore(http: HttpClient, auth: AuthClient)
