/*
 * UI tests of the account area against the servers StandIns starts. They cover signing in after
 * using the app as a guest, a refused password, signing out, sending feedback, switching to dark
 * mode and the credits page. After each test the tokens are wiped and the theme is set back to
 * follow the system, since both persist.
 */
package ev.mana.stetick.android.ui.screens

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.graphics.ColorUtils
import ev.mana.stetick.android.MainActivity
import ev.mana.stetick.android.OtherDevice
import ev.mana.stetick.android.StandIns
import ev.mana.stetick.android.container
import ev.mana.stetick.android.signIn
import ev.mana.stetick.android.tap
import ev.mana.stetick.android.waitFor
import ev.mana.ui.MODE_SYSTEM
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /** DataStore outlives the test: the next app starts signed out and light. */
    @After
    fun signedOutLight() = runBlocking {
        compose.container.tokenStore.wipe()
        // darkModeTurnsAppDark first asserts a light screen, which a left-over dark choice would
        // spoil.
        compose.container.themeStore.setMode(MODE_SYSTEM)
    }

    @Test
    fun signInShowsEmailAndPushesGuestHabits() {
        compose.waitFor("Intervallfasten")
        // Tapping this text creates one habit before any sign-in.
        compose.tap("Intervallfasten")
        compose.waitUntil(5_000) { runBlocking { compose.container.repo.listHabits() }.size == 1 }
        // Events name the aggregate as habit: plus the repository id.
        val habit = "habit:" + runBlocking { compose.container.repo.listHabits() }.single().id
        compose.signIn()
        compose.waitFor("Abmelden")
        compose.onNodeWithText(StandIns.EMAIL).assertExists()
        // Polls the server for up to 10 s until the guest habit's events have been pushed.
        compose.waitUntil(10_000) { OtherDevice.pull().any { it.aggregateId == habit } }
        // Every one of them must carry the user's subject, none the guest's.
        assertTrue(OtherDevice.pull().filter { it.aggregateId == habit }.all { it.attributedToUserId == "user:${StandIns.EMAIL}" })
    }

    @Test
    fun wrongPasswordShowsFailure() {
        compose.signIn(password = "falsch")
        compose.waitFor("Anmeldung fehlgeschlagen: E-Mail oder Passwort falsch")
        compose.onNodeWithText("Abmelden").assertDoesNotExist()
        // No subject means nothing was kept from the refused attempt.
        assertEquals(null, runBlocking { compose.container.auth.currentSubject() })
    }

    @Test
    fun signOutReturnsToFormAndRevokes() {
        compose.signIn()
        compose.waitFor("Abmelden")
        // Read while still signed in, so the token can be tried after sign-out.
        val refresh = runBlocking { compose.container.tokenStore.refreshToken() }
        compose.tap("Abmelden")
        compose.waitFor("Anmelden")
        compose.onNodeWithText("Passwort").assertExists()
        assertEquals(null, runBlocking { compose.container.auth.currentSubject() })
        // A 401 for the old refresh token shows the server has revoked it.
        assertEquals(401, OtherDevice.call("stetick.authUrl", "/refresh", """{"refreshToken":"$refresh"}""").statusCode())
    }

    @Test
    fun feedbackReachesServer() {
        compose.onNodeWithContentDescription("Konto").performClick()
        compose.tap("Feedback")
        // Senden stays disabled while the text is empty.
        compose.onNodeWithText("Senden").assertIsNotEnabled()
        compose.onNodeWithText("Dein Feedback").performTextInput("Tolle App")
        compose.tap("Senden")
        compose.waitFor("Danke für dein Feedback!")
        // single needs exactly one feedback on the JVM-wide server, so another test sending
        // feedback would break this.
        val sent = StandIns.auth.feedback.single()
        assertEquals("Tolle App" to "stetick", sent.text to sent.source)
    }

    @Test
    fun darkModeTurnsAppDark() {
        compose.onNodeWithContentDescription("Konto").performClick()
        compose.tap("Aussehen")
        assertTrue(backgroundLuminance() > 0.5)
        compose.tap("Dunkel")
        // Polled for up to 5 s; a value below 0.1 means a near-black background.
        compose.waitUntil(5_000) { backgroundLuminance() < 0.1 }
    }

    @Test
    fun aboutListsCredits() {
        compose.onNodeWithContentDescription("Konto").performClick()
        compose.tap("Über stetick")
        listOf("Jetpack Compose", "Room", "Ktor", "kotlinx-datetime").forEach { compose.onNodeWithText(it).assertExists() }
    }

    /** Luminance of a pixel near the bottom of the screen, where only the background shows. */
    private fun backgroundLuminance(): Double {
        // Waiting for idle first makes the latest composition the one that gets drawn.
        compose.waitForIdle()
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        compose.runOnUiThread { view.draw(Canvas(bitmap)) }
        // The pixel is mid-width, 20 px above the bottom edge; luminance runs from 0 for black to
        // 1 for white.
        return ColorUtils.calculateLuminance(bitmap.getPixel(view.width / 2, view.height - 20))
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun servers() = StandIns.start()
    }
}
