// Stand-in for the maker's library ev.mana.eventsync.engine (not available): small working replacement, own code.
package ev.mana.eventsync.engine

data class EventSyncConfig(
    val appId: String,
    val syncUrl: String,
    val authUrl: String,
    /** Keep a [ev.mana.eventsync.transport.SyncWebSocket] open while signed in. */
    val enableRealtime: Boolean,
    /** Push right after each emit while signed in. */
    val enableBackgroundSync: Boolean,
)
