/*
 * Shows the app's Compose UI, drawn edge to edge, wrapping AppShell in ManaThemedApp with the
 * theme store taken from the application's container.
 */
package ev.mana.stetick.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import ev.mana.ui.ManaThemedApp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Throws ClassCastException unless the running application is StetickApp.
        val container = (application as StetickApp).container
        setContent {
            ManaThemedApp(
                themeStore = container.themeStore,
                content = { AppShell() },
            )
        }
    }
}
