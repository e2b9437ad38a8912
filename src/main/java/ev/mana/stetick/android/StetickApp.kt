/*
 * Creates the shared AppContainer at process start, then on a background scope bootstraps auth and
 * afterwards starts the engine.
 */
package ev.mana.stetick.android

import android.app.Application
import ev.mana.stetick.android.di.AppContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class StetickApp : Application() {
    /**
     * SupervisorJob stops one failing child from cancelling sibling coroutines.
     */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this, appScope)
        appScope.launch {
            container.auth.bootstrap()
            container.engine.start()
        }
    }
}
