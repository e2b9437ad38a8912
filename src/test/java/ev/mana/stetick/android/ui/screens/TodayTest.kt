/*
 * Starts the app on an empty Today and drives it only through visible text. It covers picking a
 * template from the empty state, counting a six-times-daily habit up to and past its goal, and the
 * long-press menu's edit, archive and delete. It also covers switching tabs, opening the account
 * screen, and the steps template's goal line. The repository is read directly only to check what
 * archive and delete left stored.
 */
package ev.mana.stetick.android.ui.screens

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import ev.mana.stetick.android.MainActivity
import ev.mana.stetick.android.StandIns
import ev.mana.stetick.android.container
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Today from the app's start: templates, counting, the row menu, tabs and the account icon. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class TodayTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Polls for a node whose text equals [text] and fails after 5000 ms.
     */
    private fun waitFor(text: String) = compose.waitUntilAtLeastOneExists(hasText(text), 5_000)

    /**
     * Waits until the empty state is gone, so the next step sees the habit row the template
     * created.
     */
    private fun pick(template: String) {
        waitFor("Noch keine Vorsätze")
        compose.onNodeWithText(template).performScrollTo().performClick()
        compose.waitUntilDoesNotExist(hasText("Noch keine Vorsätze"), 5_000)
    }

    /**
     * A long press on the row opens its menu, then the entry is clicked by its text.
     */
    private fun menu(row: String, item: String) {
        compose.onNodeWithText(row).performTouchInput { longClick() }
        compose.onNodeWithText(item).performClick()
    }

    @Test
    fun emptyTodayPicksTemplateAndCountsToSixThenWraps() {
        // The German date header, for example "Montag, 1. Januar".
        waitFor(LocalDate.now().format(DateTimeFormatter.ofPattern("EEEE, d. MMMM", Locale.GERMAN)))
        listOf("10 000 Schritte", "Intervallfasten", "Wenig Social Media", "Sport").forEach { waitFor(it) }
        pick("Wasser trinken")
        waitFor("täglich · 6×")
        // The test waits for "$n/6" after each tap, so no tap is sent before the previous count is
        // shown.
        for (n in 1..6) {
            compose.onNodeWithText("Wasser trinken").performClick()
            waitFor("$n/6")
        }
        compose.onNodeWithContentDescription("erledigt").assertExists()
        // A seventh tap wraps the count from 6/6 back to 0/6, and the mark turns to "offen".
        compose.onNodeWithText("Wasser trinken").performClick()
        waitFor("0/6")
        compose.onNodeWithContentDescription("offen").assertExists()
    }

    @Test
    fun rowMenuEditsArchivesAndDeletes() {
        pick("Wasser trinken")
        menu("Wasser trinken", "Bearbeiten")
        waitFor("Vorsatz bearbeiten")
        // hasSetTextAction matches only the editable field, so this proves the editor opened with
        // the title filled in.
        compose.waitUntilAtLeastOneExists(hasSetTextAction() and hasText("Wasser trinken"), 5_000)
        // Cancelling saves nothing, so the row's subtitle is unchanged.
        compose.onNodeWithText("Abbrechen").performScrollTo().performClick()
        waitFor("täglich · 6×")
        menu("Wasser trinken", "Archivieren")
        // The archived habit leaves Today, so the empty state returns.
        waitFor("Noch keine Vorsätze")
        compose.onNodeWithText("täglich · 6×").assertDoesNotExist()
        pick("Sport")
        menu("Sport", "Löschen")
        waitFor("Noch keine Vorsätze")
        val left = runBlocking { compose.container.repo.listHabits(includeArchived = true) }
        // Only the archived "Wasser trinken" is left, with isArchived true. "Sport" is gone even
        // though archived habits are included.
        assertEquals(listOf("Wasser trinken" to true), left.map { it.title to it.isArchived })
    }

    @Test
    fun tabsSwitchAndAccountIconOpensAccount() {
        waitFor("Noch keine Vorsätze")
        compose.onNodeWithText("Kalender").performClick()
        // The calendar heading shows the current month and year in German, for example "Januar
        // 2024".
        waitFor(LocalDate.now().format(DateTimeFormatter.ofPattern("LLLL yyyy", Locale.GERMAN)))
        compose.onNodeWithText("Noch keine Vorsätze").assertDoesNotExist()
        compose.onNodeWithText("Heute").performClick()
        waitFor("Noch keine Vorsätze")
        compose.onNodeWithContentDescription("Konto").performClick()
        waitFor("Konto & Einstellungen")
    }

    @Test
    fun stepsTemplateShowsGoalWithoutBannerAndCountsByHand() {
        pick("10 000 Schritte")
        // The goal uses a dot as the thousands separator, while the template's name uses a space.
        waitFor("Ziel: 10.000 Schritte")
        compose.onNodeWithText("Schritte automatisch zählen").assertDoesNotExist()
        compose.onNodeWithText("10 000 Schritte").performClick()
        // Both matchers must hold on one node, so the "erledigt" mark must belong to the steps row
        // after a single tap.
        compose.waitUntilAtLeastOneExists(hasText("Ziel: 10.000 Schritte") and hasContentDescription("erledigt"), 5_000)
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun servers() = StandIns.start()
    }
}
