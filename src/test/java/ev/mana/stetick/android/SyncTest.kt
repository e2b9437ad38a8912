/*
 * Runs the signed-in app against the servers StandIns starts once per JVM. One test pushes a habit
 * as OtherDevice and waits until the repository holds it, pushing again until the app's socket
 * listens. The other picks a colour theme and waits for the auth server to record it for the user.
 */
package ev.mana.stetick.android

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import ev.mana.eventsync.core.EventEnvelope
import ev.mana.stetick.android.domain.HabitFieldsPayload
import ev.mana.stetick.android.domain.stetickJson
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun signedOut() = runBlocking { compose.container.tokenStore.wipe() }

    @Test
    fun otherDevicesPushArrivesOverWebSocket() {
        compose.signIn()
        compose.waitFor("Abmelden")
        // A random id keeps this habit apart from events that earlier tests left on the shared
        // server.
        val habit = "habit:" + UUID.randomUUID().toString().uppercase()
        val fields = HabitFieldsPayload(
            title = "Meditieren", symbol = "star.fill", colorHex = "#22c55e", kindRaw = "doMore",
            cadenceRaw = "daily", timesPerDay = 1, timesPerWeek = 5, weekdays = emptyList(), stepGoal = 10_000,
            reminderEnabled = false, reminderHour = 9, reminderMinute = 0, sortOrder = 1, createdAt = 1.0,
        )
        // One UUID serves as both event id and key, and every event carries the same fields
        // payload.
        fun event(type: String) = UUID.randomUUID().toString().let {
            EventEnvelope(it, it, habit, "stetick", type, "user:${StandIns.EMAIL}", null, Instant.now().toString(),
                stetickJson.encodeToJsonElement(HabitFieldsPayload.serializer(), fields))
        }
        OtherDevice.push(event("HabitCreated"))
        // Only "sync-available" makes the app pull; until its socket has subscribed, each push goes unheard.
        compose.waitUntil(15_000) {
            runBlocking { compose.container.repo.listHabits() }.isNotEmpty().also {
                // While the repository is still empty, each poll pushes once more and pauses 300
                // ms before the next check.
                if (!it) { OtherDevice.push(event("HabitUpdated")); Thread.sleep(300) }
            }
        }
        // Two back steps leave the screens signIn opened, returning to where the habit's title
        // shows.
        compose.onNodeWithContentDescription("Zurück").performClick()
        compose.onNodeWithContentDescription("Zurück").performClick()
        compose.waitFor("Meditieren")
    }

    @Test
    fun farbweltChoiceGoesToThemePass() {
        compose.signIn()
        compose.waitFor("Abmelden")
        compose.onNodeWithContentDescription("Zurück").performClick()
        compose.tap("Aussehen")
        compose.tap("Frischgrün")
        // The server keys themes by subject and stores this choice as frischgruen; polled for up
        // to 5 s.
        compose.waitUntil(5_000) { StandIns.auth.themes["user:${StandIns.EMAIL}"] == "frischgruen" }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun servers() = StandIns.start()
    }
}
