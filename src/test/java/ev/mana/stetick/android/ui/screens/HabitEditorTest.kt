/*
 * Drives the habit editor through the UI. One test saves a new weekly habit from Today's add
 * button, another turns the "Sport" template into a twice-daily habit through the row menu. A
 * third saves a fixed-days habit and computes its streak from counts written straight into the
 * repository. Each test checks both the row subtitle Today shows and what the repository stored.
 */
package ev.mana.stetick.android.ui.screens

import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.DefaultTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import ev.mana.stetick.android.MainActivity
import ev.mana.stetick.android.StandIns
import ev.mana.stetick.android.container
import ev.mana.stetick.android.domain.Cadence
import ev.mana.stetick.android.domain.Completion
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The habit editor from Today's add button and the row menu. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class HabitEditorTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    // The compose test's unconfined dispatcher resumes the editor's save on DataStore's thread
    // (a device resumes it on the main thread), and the save then navigates back.
    @Before
    fun navigateFromAnyThread() = ArchTaskExecutor.getInstance().setDelegate(object : TaskExecutor() {
        // Disk IO and posts to the main thread still go to the default executor. Only the thread
        // check is overridden.
        val default = DefaultTaskExecutor()
        override fun executeOnDiskIO(runnable: Runnable) = default.executeOnDiskIO(runnable)
        override fun postToMainThread(runnable: Runnable) = default.postToMainThread(runnable)
        override fun isMainThread() = true
    })

    /**
     * Polls for a node whose text equals [text] and fails after 5000 ms.
     */
    private fun waitFor(text: String) = compose.waitUntilAtLeastOneExists(hasText(text), 5_000)

    /**
     * performScrollTo brings controls that lie below the visible area into view before the click.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun openNew() {
        // Waiting for the empty-state text means the add button is only clicked once Today has
        // loaded.
        waitFor("Noch keine Vorsätze")
        compose.onNodeWithContentDescription("Vorsatz hinzufügen").performClick()
        waitFor("Neuer Vorsatz")
    }

    @Test
    fun newWeeklyHabitIsSavedAndEmptyTitleIsNot() {
        openNew()
        // The title is still empty, so Speichern is disabled. The click saves nothing and the
        // editor stays open.
        tap("Speichern")
        compose.onNodeWithText("Speichern").assertIsNotEnabled()
        compose.onNodeWithText("Neuer Vorsatz").assertExists()
        compose.onNodeWithText("Titel").performTextInput("Lesen")
        compose.onNodeWithContentDescription("book.fill").performScrollTo().performClick()
        compose.onNodeWithContentDescription("#3b82f6").performScrollTo().performClick()
        tap("Wöchentlich")
        // Replacement overwrites the field's current value instead of appending. The target
        // becomes 3, which shows as "0/3 diese Woche" and is stored as Cadence.Weekly(3).
        compose.onNodeWithText("Mal pro Woche").performTextReplacement("3")
        tap("Speichern")
        waitFor("0/3 diese Woche")
        compose.onNodeWithText("Lesen").assertExists()
        // includeArchived = true lists every stored habit, so the assert also proves that exactly
        // one habit was saved.
        val saved = runBlocking { compose.container.repo.listHabits(includeArchived = true) }
            .map { listOf(it.title, it.symbol, it.colorHex, it.cadence) }
        assertEquals(listOf(listOf("Lesen", "book.fill", "#3b82f6", Cadence.Weekly(3))), saved)
    }

    @Test
    fun editedHabitBecomesTwiceDaily() {
        waitFor("Noch keine Vorsätze")
        // Tapping the template on the empty Today creates "Sport". Its subtitle shows it starts as
        // weekly with a target of 3.
        tap("Sport")
        waitFor("0/3 diese Woche")
        // A long press opens the row menu.
        compose.onNodeWithText("Sport").performTouchInput { longClick() }
        compose.onNodeWithText("Bearbeiten").performClick()
        waitFor("Vorsatz bearbeiten")
        tap("Täglich")
        compose.onNodeWithText("Mal pro Tag").performTextReplacement("2")
        tap("Speichern")
        waitFor("täglich · 2×")
        // The repository still holds one habit named Sport, so the save changed the existing habit
        // instead of adding a new one.
        assertEquals(listOf("Sport"), runBlocking { compose.container.repo.listHabits(includeArchived = true) }.map { it.title })
    }

    @Test
    fun fixedDaysCountOnlyOnThoseDays() {
        openNew()
        compose.onNodeWithText("Titel").performTextInput("Yoga")
        tap("Feste Tage")
        tap("Mo")
        tap("Mi")
        tap("Speichern")
        waitFor("an festen Tagen")
        // single() fails unless exactly one habit exists.
        val id = runBlocking { compose.container.repo.listHabits() }.single().id
        // 2024-01-01 is a Monday; a Tuesday's count neither adds to nor bridges the streak.
        fun streakAfter(vararg days: String): Int = runBlocking {
            // Counts build up across calls on the same id, so the second call sees 2024-01-01,
            // 01-02 and 01-03 together.
            days.forEach { compose.container.repo.setDayCount(id, it, 1) }
            val h = compose.container.repo.getHabit(id)!!
            // Taken as of Thursday 2024-01-04, which is not a chosen day. The first call has only
            // Wednesday counting, giving 1. Adding Monday links Monday and Wednesday, giving 2.
            Completion.streak(h.cadence, h.dayCounts, asOf = LocalDate(2024, 1, 4))
        }
        assertEquals(1, streakAfter("2024-01-02", "2024-01-03"))
        assertEquals(2, streakAfter("2024-01-01"))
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
