/*
 * Shows a home-screen list of today's active habits, where tapping a row toggles that habit and
 * tapping the header opens the app. provideGlance reads the habits through todayHabits, which
 * filters the repository list with isActiveOn. It then composes TodayContent, which renders one
 * HabitRow per habit. refresh and redraw store a new value under redrawKey before calling update.
 * The produceState inside the running session is keyed on that value, so it reads the habits
 * again. Any failure while reading yields an empty list, which shows the "no habits" text.
 */
package ev.mana.stetick.android.widget

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.action.ActionParameters
import androidx.glance.action.actionParametersOf
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.lazy.LazyColumn
import androidx.glance.appwidget.lazy.items
import androidx.glance.appwidget.provideContent
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.background
import androidx.glance.currentState
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import ev.mana.stetick.android.MainActivity
import ev.mana.stetick.android.StetickApp
import ev.mana.stetick.android.domain.Cadence
import ev.mana.stetick.android.domain.Completion
import ev.mana.stetick.android.domain.DayKey
import ev.mana.stetick.android.domain.HabitState
import ev.mana.stetick.android.ui.parseHexColor
import ev.mana.tokens.ManaTheme
import ev.mana.widget.ManaGlanceTheme
import kotlin.math.floor
import kotlinx.datetime.LocalDate

/**
 * Das „Heute"-Glance-Widget. Liest beim Update den Tages-Stand und rendert [TodayContent].
 *
 * Theme: frischgrün. `sizeMode = Exact`.
 */
class TodayWidget : GlanceAppWidget() {

    override val sizeMode: SizeMode.Exact = SizeMode.Exact

    /**
     * Habits are read before composing and again on each [redraw], so the rendered list is a
     * snapshot until the next one.
     */
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // The first read happens before composing, so the initial frame already has the list
        // rather than an empty placeholder.
        val first = todayHabits(context)
        provideContent {
            // update() does not run provideGlance again while the session lives; redraw's state
            // bump makes the running session read the habits anew.
            val items by produceState(first, currentState(redrawKey)) { value = todayHabits(context) }
            ManaGlanceTheme(ManaTheme.FRISCHGRUEN) { TodayContent(items, openApp(context)) }
        }
    }

    companion object {

        /** Aktualisiert alle platzierten Widget-Instanzen; Fehler werden ignoriert. */
        suspend fun refresh(context: Context) {
            runCatching {
                // A failure on one instance stops the loop, so any remaining instances are skipped
                // for this refresh.
                GlanceAppWidgetManager(context).getGlanceIds(TodayWidget::class.java).forEach { redraw(context, it) }
            }
        }

        /** Redraws one placed widget with the habits read anew, also while its session runs. */
        suspend fun redraw(context: Context, id: GlanceId) {
            // nanoTime differs from the last stored value, so currentState(redrawKey) changes and
            // produceState restarts. The state write must come before update for the session to
            // see it.
            updateAppWidgetState(context, id) { it[redrawKey] = System.nanoTime() }
            TodayWidget().update(context, id)
        }
    }
}

/**
 * ToggleHabitAction reads the tapped row's habit id under this same key.
 */
internal val habitIdKey = ActionParameters.Key<String>("habitId")
private val redrawKey = longPreferencesKey("redraw")

/**
 * Catching Throwable also covers the cast when the application context is not a StetickApp. In
 * every failure case the widget shows the empty-list text.
 */
internal suspend fun todayHabits(context: Context): List<HabitState> {
    val date = DayKey.todayDate()
    return try {
        val repo = (context.applicationContext as StetickApp).container.repo
        repo.listHabits().filter { it.isActiveOn(date) }
    } catch (e: Throwable) {
        emptyList()
    }
}

// Active unless archived or the date lies outside the habit's period.
private fun HabitState.isActiveOn(date: LocalDate): Boolean {
    if (isArchived) return false
    // Midnight UTC of the date in seconds, so epoch day 20000 gives 1,728,000,000.
    val t = date.toEpochDays().toDouble() * 86400.0
    val ps = periodStart
    // periodStart is floored to its day, so a start of 1,728,050,000 becomes 1,728,000,000 and the
    // habit is active for that whole day.
    if (ps != null && t < floor(ps / 86400.0) * 86400.0) return false
    val pe = periodEnd
    // periodEnd is not floored, so an end of 1,728,050,000 keeps that day (1,728,000,000 ≤ end)
    // and drops the next day (1,728,086,400 > end).
    if (pe != null && t > pe) return false
    return true
}

internal fun openApp(context: Context): Intent =
    Intent(context, MainActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)

@Composable
internal fun TodayContent(habits: List<HabitState>, openIntent: Intent) {
    // Computed once per composition and passed to every row, so the header tally and the row marks
    // use the same day.
    val todayKey = DayKey.today()
    val total = habits.size
    val done = habits.count { Completion.isDaySatisfied(it.cadence, it.count(todayKey)) }

    Column(
        modifier = GlanceModifier
            .fillMaxSize()
            .background(GlanceTheme.colors.surface)
            .padding(14.dp),
    ) {
        Row(
            modifier = GlanceModifier.fillMaxWidth()
                .clickable(actionStartActivity(openIntent)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Heute",
                modifier = GlanceModifier.defaultWeight(),
                style = TextStyle(
                    color = GlanceTheme.colors.primary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                ),
            )
            // With no habits the "done/total" counter is hidden and only the title remains.
            if (total > 0) {
                Text(
                    "$done/$total",
                    style = TextStyle(
                        color = GlanceTheme.colors.onSurfaceVariant,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                    ),
                )
            }
        }

        Spacer(GlanceModifier.height(8.dp))

        if (habits.isEmpty()) {
            Text(
                "Keine Vorsätze für heute.",
                style = TextStyle(
                    color = GlanceTheme.colors.onSurfaceVariant,
                    fontSize = 13.sp,
                ),
            )
        } else {
            LazyColumn(modifier = GlanceModifier.fillMaxSize()) {
                // The item id is derived from the habit id, so a row keeps its identity across
                // redraws.
                items(habits, itemId = { it.id.hashCode().toLong() }) { habit ->
                    HabitRow(habit, todayKey)
                }
            }
        }
    }
}

@Composable
internal fun HabitRow(habit: HabitState, todayKey: String) {
    val cadence = habit.cadence
    val count = habit.count(todayKey)
    val satisfied = Completion.isDaySatisfied(cadence, count)
    val accent = ColorProvider(parseHexColor(habit.colorHex))

    Row(
        modifier = GlanceModifier.fillMaxWidth().padding(vertical = 7.dp)
            .clickable(
                actionRunCallback<ToggleHabitAction>(
                    actionParametersOf(habitIdKey to habit.id),
                ),
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            if (satisfied) "✓" else "○",
            style = TextStyle(
                color = if (satisfied) accent else GlanceTheme.colors.onSurfaceVariant,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            ),
        )
        Spacer(GlanceModifier.width(12.dp))
        Text(
            habit.title,
            modifier = GlanceModifier.defaultWeight(),
            maxLines = 1,
            style = TextStyle(
                color = if (satisfied) GlanceTheme.colors.onSurfaceVariant
                else GlanceTheme.colors.onSurface,
                fontSize = 15.sp,
                fontWeight = if (satisfied) FontWeight.Normal else FontWeight.Medium,
            ),
        )
        // A null result adds neither the spacer nor the text.
        trailing(habit, count)?.let { extra ->
            Spacer(GlanceModifier.width(8.dp))
            Text(
                extra,
                style = TextStyle(
                    color = GlanceTheme.colors.onSurfaceVariant,
                    fontSize = 12.sp,
                ),
            )
        }
    }
}

/**
 * Weekly habits show satisfied days against the target, for example "2/3", or nothing when
 * weekStats returns null. Daily habits show today's count only when more than one completion per
 * day is required, for example "1/3".
 */
private fun trailing(habit: HabitState, count: Int): String? {
    when (val c = habit.cadence) {
        is Cadence.Weekly -> {
            val stats = Completion.weekStats(c, habit.dayCounts) ?: return null
            return "${stats.satisfiedDays}/${stats.target}"
        }
        is Cadence.Daily -> if (c.timesPerDay > 1) return "$count/${c.timesPerDay}"
        else -> {}
    }
    // Reached for daily habits needing at most one completion and for every other cadence.
    return null
}
