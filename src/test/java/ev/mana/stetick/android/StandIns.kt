package ev.mana.stetick.android

import androidx.startup.InitializationProvider
import ev.mana.stetick.standin.AuthStandIn
import ev.mana.stetick.standin.SyncStandIn
import org.robolectric.Robolectric

/**
 * The stand-in servers of stubs/server, started once per test JVM on loopback, and the app pointed
 * at them through the stetick.authUrl / stetick.syncUrl settings. Call [start] before the app is
 * created (a @BeforeClass).
 */
object StandIns {
    const val EMAIL = "anna@example.de"
    const val PASSWORD = "geheim1"

    val auth = AuthStandIn(mapOf(EMAIL to PASSWORD))
    val sync = SyncStandIn(auth::subjectOf)
    private var started = false

    fun start() {
        if (started) return
        started = true
        System.setProperty("stetick.authUrl", auth.start())
        System.setProperty("stetick.syncUrl", sync.start())
    }

    /** Runs androidx.startup (WorkManager and the rest) as the host would; Robolectric starts no provider. */
    fun startProviders() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "ev.mana.stetick.android.androidx-startup")
    }
}
