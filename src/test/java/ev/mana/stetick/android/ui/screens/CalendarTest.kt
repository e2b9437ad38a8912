/*
 * Creates three habits directly in the repository and marks two of them done from Today. It then
 * checks that the calendar cell for today shows "2/3", and that stepping back one month shows that
 * month's heading and its first day. Day cells are found by the test tag "day-" plus
 * LocalDate.toString(), for example "day-2024-01-15".
 */
package ev.mana.stetick.android.ui.screens

import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import ev.mana.stetick.android.MainActivity
import ev.mana.stetick.android.StandIns
import ev.mana.stetick.android.container
import ev.mana.stetick.android.tap
import ev.mana.stetick.android.waitFor
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CalendarTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun calendarShowsTodaysShareAndEarlierMonth() {
        // runBlocking makes sure all three habits are stored before the UI is driven.
        runBlocking { listOf("Lesen", "Yoga", "Tee").forEach { compose.container.repo.createHabit(it) } }
        compose.tap("Kalender")
        compose.tap("Heute")
        compose.waitFor("Tee")
        compose.tap("Lesen")
        compose.tap("Yoga")
        // Only Lesen and Yoga are tapped, so exactly two rows must report "erledigt" before the
        // test leaves Today.
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("erledigt").fetchSemanticsNodes().size == 2 }
        compose.tap("Kalender")
        val today = LocalDate.now()
        compose.waitUntil(5_000) {
            // The "2/3" text must sit directly under the cell tagged with today's date, so a "2/3"
            // on any other day does not count.
            compose.onAllNodes(hasText("2/3") and hasParent(hasTestTag("day-$today"))).fetchSemanticsNodes().size == 1
        }
        compose.onNodeWithContentDescription("Voriger Monat").performClick()
        // minusMonths clamps to the last valid day, for example 2024-03-31 becomes 2024-02-29.
        // Only the month and year are used after that.
        val earlier = today.minusMonths(1)
        // "LLLL" is the standalone month name, so with Locale.GERMAN the heading reads like
        // "Februar 2024".
        compose.onNodeWithText(earlier.format(DateTimeFormatter.ofPattern("LLLL yyyy", Locale.GERMAN))).assertExists()
        compose.onNode(hasTestTag("day-${earlier.withDayOfMonth(1)}")).assertExists()
    }

    companion object {
        /**
         * Runs StandIns.start() once, before any test in this class.
         */
        @BeforeClass
        @JvmStatic
        fun servers() = StandIns.start()
    }
}
