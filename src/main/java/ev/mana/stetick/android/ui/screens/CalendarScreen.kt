package ev.mana.stetick.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ev.mana.stetick.android.domain.Completion
import ev.mana.stetick.android.domain.DayKey
import ev.mana.stetick.android.domain.HabitState
import ev.mana.stetick.android.ui.appContainer
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.minus
import kotlinx.datetime.plus

private val monthNames = listOf(
    "Januar", "Februar", "März", "April", "Mai", "Juni",
    "Juli", "August", "September", "Oktober", "November", "Dezember",
)

/** Same order as [DayKey.weekDays]: Monday first. */
private val weekdayLabels = listOf("Mo", "Di", "Mi", "Do", "Fr", "Sa", "So")

/**
 * One month at a time, opening on the current one. Each day shows "satisfied/scheduled" over the
 * habits scheduled that day; days with nothing scheduled show only their number.
 */
@Composable
fun CalendarScreen(refreshKey: Int) {
    val repo = appContainer().repo
    val today = DayKey.todayDate()
    // Always the first of the shown month.
    var month by remember { mutableStateOf(LocalDate(today.year, today.monthNumber, 1)) }
    var habits by remember { mutableStateOf<List<HabitState>>(emptyList()) }

    LaunchedEffect(refreshKey) {
        habits = repo.listHabits()
    }

    // Blank cells before the 1st: Monday needs none, Sunday six.
    val leading = month.dayOfWeek.isoDayNumber - 1
    val next = month.plus(1, DateTimeUnit.MONTH)
    val days = generateSequence(month) { it.plus(1, DateTimeUnit.DAY) }.takeWhile { it < next }.toList()
    val cells: List<LocalDate?> = List(leading) { null } + days

    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 8.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            IconButton(
                onClick = { month = month.minus(1, DateTimeUnit.MONTH) },
                modifier = Modifier.semantics { contentDescription = "Voriger Monat" },
            ) { Text("‹", style = MaterialTheme.typography.titleLarge) }
            Text(
                text = "${monthNames[month.monthNumber - 1]} ${month.year}",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            IconButton(
                onClick = { month = month.plus(1, DateTimeUnit.MONTH) },
                modifier = Modifier.semantics { contentDescription = "Nächster Monat" },
            ) { Text("›", style = MaterialTheme.typography.titleLarge) }
        }
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
            weekdayLabels.forEach { label ->
                Text(
                    text = label,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
            }
        }
        // Weeks as rows of seven; the last row is padded with blanks.
        cells.chunked(7).forEach { week ->
            Row(modifier = Modifier.fillMaxWidth()) {
                week.forEach { date ->
                    Box(modifier = Modifier.weight(1f)) {
                        if (date != null) DayCell(date = date, isToday = date == today, habits = habits)
                    }
                }
                repeat(7 - week.size) { Box(modifier = Modifier.weight(1f)) }
            }
        }
    }
}

@Composable
private fun DayCell(date: LocalDate, isToday: Boolean, habits: List<HabitState>) {
    val key = DayKey.key(date)
    val scheduled = habits.filter { h -> Completion.isScheduled(h.cadence, key) }
    val satisfied = scheduled.count { h -> Completion.isDaySatisfied(h.cadence, h.count(key)) }
    Column(
        modifier = Modifier.fillMaxWidth().height(56.dp).testTag("day-$key"),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Today's number sits in a filled primary circle.
        Box(
            modifier = Modifier
                .size(28.dp)
                .background(if (isToday) MaterialTheme.colorScheme.primary else Color.Transparent, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = date.dayOfMonth.toString(),
                style = MaterialTheme.typography.bodyMedium,
                color = if (isToday) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
            )
        }
        if (scheduled.isNotEmpty()) {
            Text(
                text = "$satisfied/${scheduled.size}",
                style = MaterialTheme.typography.labelSmall,
                color = if (satisfied == scheduled.size) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
            )
        }
    }
}
