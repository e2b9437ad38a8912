/*
 * Creates five habits through the app's repository, with period bounds around the start of today,
 * and checks which of them todayHabits lists.
 */
package ev.mana.stetick.android.domain

import androidx.test.core.app.ApplicationProvider
import ev.mana.stetick.android.StandIns
import ev.mana.stetick.android.StetickApp
import ev.mana.stetick.android.widget.todayHabits
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The period rule (isActiveOn) through the widget's list of today's habits. */
@RunWith(RobolectricTestRunner::class)
class PeriodRuleTest {
    @Test
    fun todayListsHabitsWhosePeriodHoldsToday() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<StetickApp>()
        val repo = app.container.repo
        // The start of today's date in seconds: epoch days times 86 400.
        val midnight = DayKey.todayDate().toEpochDays() * 86_400.0
        // Worked: a start at noon today (+43 200) still counts, as does an end at 0 o'clock today.
        // A start at tomorrow's midnight or an end one second before today does not.
        repo.createHabit("Ab heute Mittag", periodStart = midnight + 43_200)
        repo.createHabit("Ab morgen", periodStart = midnight + 86_400)
        repo.createHabit("Bis heute 0 Uhr", periodEnd = midnight)
        repo.createHabit("Bis gestern", periodEnd = midnight - 1)
        repo.createHabit("Ohne Zeitraum")
        assertEquals(
            setOf("Ab heute Mittag", "Bis heute 0 Uhr", "Ohne Zeitraum"),
            todayHabits(app).map { it.title }.toSet(),
        )
    }

    companion object {
        @BeforeClass @JvmStatic fun servers() = StandIns.start()
    }
}
