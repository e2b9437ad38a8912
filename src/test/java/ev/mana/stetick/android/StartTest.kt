/*
 * Starts MainActivity under Robolectric with native graphics once the servers are up. It waits
 * until the empty-state text shows, prints every text on screen, asserts five of them and saves
 * the drawn window as a PNG. onAllTexts reads the unmerged semantics tree, so each polling round
 * sees every text string.
 */
package ev.mana.stetick.android

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start as the host does it: StetickApp, then MainActivity, with the stand-in servers up.
 * Also the README's start command: prints the texts on screen and writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsTodayWithTemplates() {
        // onAllTexts rescans the whole tree on every poll, for up to 5 s.
        compose.waitUntil(5_000) { compose.onAllTexts().contains("Noch keine Vorsätze") }
        val texts = compose.onAllTexts()
        println("Screen texts:\n" + texts.joinToString("\n") { "  $it" })
        listOf("Heute", "Kalender", "Noch keine Vorsätze", "Wasser trinken", "10 000 Schritte").forEach {
            compose.onNodeWithText(it).assertExists()
        }
        val view = compose.activity.window.decorView
        // The native graphics mode set on the class is what lets draw fill this bitmap with real
        // pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory, and opening the stream fails if target
        // does not exist there.
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun androidx.compose.ui.test.junit4.AndroidComposeTestRule<*, *>.onAllTexts(): List<String> {
        // Walks depth-first: a node's own texts come before its children's, and a node holding
        // several strings adds them all.
        fun walk(node: SemanticsNode): List<String> =
            (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
                node.children.flatMap(::walk)
        return walk(onRoot(useUnmergedTree = true).fetchSemanticsNode())
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun servers() = StandIns.start()
    }
}
