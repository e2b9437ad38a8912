// Stand-in for the maker's library ev.mana.eventsync.transport (not available): small working replacement, own code.
package ev.mana.eventsync.transport

/** Realtime channel that tells the engine when the server has new events. */
interface SyncWebSocket {
    fun start()
    fun stop()
}
