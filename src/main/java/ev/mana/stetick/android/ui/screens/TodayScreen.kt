/*
 * Shows today's habits: it loads every habit from the repository, keeps the ones active on today's
 * date, and renders each as a tappable row under a German date header. A Health Connect banner
 * appears when needed, and a template picker appears when nothing is active. The habit list, the
 * loaded flag and the live step count sit in remembered state holders. Row actions and reload
 * helpers write these back after each repository change, then refresh the home-screen widget. A
 * step-fetch effect reads today's steps and marks step habits done once their goal is reached;
 * resuming the app and granting permission restart it by bumping a counter.
 */
package ev.mana.stetick.android.ui.screens

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DirectionsWalk
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.health.connect.client.PermissionController
import androidx.lifecycle.compose.LifecycleResumeEffect
import ev.mana.stetick.android.data.StetickRepository
import ev.mana.stetick.android.domain.Cadence
import ev.mana.stetick.android.domain.Completion
import ev.mana.stetick.android.domain.DayKey
import ev.mana.stetick.android.domain.HabitCatalog
import ev.mana.stetick.android.domain.HabitKind
import ev.mana.stetick.android.domain.HabitState
import ev.mana.stetick.android.domain.HabitTemplate
import ev.mana.stetick.android.health.StepReader
import ev.mana.stetick.android.ui.appContainer
import ev.mana.stetick.android.ui.parseHexColor
import ev.mana.stetick.android.ui.habitIcon
import ev.mana.stetick.android.widget.TodayWidget
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import kotlinx.datetime.toJavaLocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.floor

@Composable
fun TodayScreen(
    reloadKey: Int,
    onAddNew: () -> Unit,
    onEdit: (String) -> Unit,
) {
    val repo = appContainer().repo
    val stepReader = appContainer().stepReader
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // The states themselves are kept, not only their values, so the row actions can be handed them.
    val habitsState = remember { mutableStateOf<List<HabitState>>(emptyList()) }
    var habits by habitsState
    val loadedState = remember { mutableStateOf(false) }
    var loaded by loadedState
    // Both are read again on every recomposition. `today` feeds the activity filter and the
    // header, while `todayKey` is the string key used for per-day counts.
    val today = DayKey.todayDate()
    val todayKey = DayKey.today()
    val liveStepsState = remember { mutableStateOf<Int?>(null) }
    var liveSteps by liveStepsState
    var hasStepPermission by remember { mutableStateOf(false) }
    // This counter is used only as an effect key. Each increment restarts the step-fetch effect
    // below.
    var resumeTick by remember { mutableIntStateOf(0) }

    // Runs on first composition and again whenever the caller changes `reloadKey`. Setting
    // `loaded` afterwards keeps the empty state hidden while the list is still the initial empty
    // placeholder.
    LaunchedEffect(reloadKey) {
        habits = repo.listHabits()
        loaded = true
    }

    // Recomputed from `habits` on every recomposition, so archived habits and habits outside their
    // period never reach the effect or the list.
    val active = habits.filter { it.isActiveOn(today) }
    val hasStepsHabit = active.any { it.kind == HabitKind.STEPS }

    // Health Connect permission request; a grant retriggers the step fetch.
    val permissionLauncher =
        rememberLauncherForActivityResult(PermissionController.createRequestPermissionResultContract()) { granted ->
            hasStepPermission = granted.containsAll(StepReader.PERMISSIONS)
            if (hasStepPermission) resumeTick++ // retrigger the step-fetch effect
        }

    // Fetch today's steps whenever relevant state changes (load, permission,
    // return-to-foreground) and auto-complete goals the user has reached.
    LaunchedEffect(hasStepsHabit, resumeTick) {
        // Each guard ends the run quietly: no active step habit, Health Connect unavailable,
        // permission missing, or no reading returned.
        if (!hasStepsHabit) return@LaunchedEffect
        if (!stepReader.isAvailable) return@LaunchedEffect
        // The result is stored rather than only checked, because `showBanner` reads it to decide
        // whether to offer the connect banner.
        hasStepPermission = stepReader.hasPermission()
        if (!hasStepPermission) return@LaunchedEffect
        val steps = stepReader.stepsToday() ?: return@LaunchedEffect
        liveSteps = steps
        var reached = false
        // Only step habits with no count yet today are written, so repeated runs after each resume
        // do not rewrite finished days. For example, a goal of 8000, 8500 steps and a count of 0
        // set today's count to 1.
        active.filter { it.kind == HabitKind.STEPS }.forEach { s ->
            if (steps >= s.stepGoal && s.count(todayKey) < 1) {
                repo.setDayCount(s.id, todayKey, 1)
                reached = true
            }
        }
        // The list is reloaded and the widget refreshed only when at least one count was written.
        // Without that, every resume would cost a repository read.
        if (reached) {
            scope.launch {
                habits = repo.listHabits()
                loaded = true
                TodayWidget.refresh(context)
            }
        }
    }

    // Re-fetch when returning to the app (steps counted since are credited).
    LifecycleResumeEffect(Unit) {
        // Bumping the key restarts the step effect, so steps taken while the app was in the
        // background are credited.
        resumeTick++
        TodayScreenPauseOrDisposeEffect(this)
    }

    // The banner shows only when it could help: a step habit is active, Health Connect exists and
    // the permission is missing.
    val showBanner = hasStepsHabit && stepReader.isAvailable && !hasStepPermission

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(top = 8.dp, bottom = 96.dp),
    ) {
        item { TodayDateHeader(date = today) }
        if (showBanner) {
            // Tapping launches the permission request. Its result callback updates
            // `hasStepPermission` and, on a grant, bumps `resumeTick`.
            item { StepConnectBanner(onClick = { permissionLauncher.launch(StepReader.PERMISSIONS) }) }
        }
        // Waiting for `loaded` keeps the template picker from flashing before the first load
        // finishes.
        if (loaded && active.isEmpty()) {
            item {
                EmptyState(
                    onAddNew = onAddNew,
                    onPick = { t ->
                        scope.launch {
                            // The sort order counts all stored habits, archived and inactive ones
                            // included. With 3 stored habits, the new one gets sortOrder 4.
                            repo.createFromTemplate(t, sortOrder = habits.size + 1)
                            habits = repo.listHabits()
                            loaded = true
                            TodayWidget.refresh(context)
                        }
                    },
                )
            }
        }
        // Rows receive the state holders themselves, so their actions can write the reloaded list,
        // the loaded flag and the step count back into this screen.
        items(
            count = active.size,
            key = TodayScreenItemsKey({ (it as HabitState).id }, active),
            contentType = TodayScreenItemsContentType(TodayScreenNullKey, active),
        ) { index ->
            HabitItemContent(
                active,
                todayKey,
                scope,
                repo,
                context,
                onEdit,
                liveStepsState,
                habitsState,
                loadedState,
            )(this, index)
        }
    }
}

/**
 * Reloads the list in [scope], marks it loaded and refreshes the widget, so the screen and the
 * home-screen widget show the same state after every change.
 */
internal fun reload(
    scope: CoroutineScope,
    repo: StetickRepository,
    context: Context,
    habits: MutableState<List<HabitState>>,
    loaded: MutableState<Boolean>,
) {
    // Returns at once. The list, the flag and the widget update only once the launched coroutine
    // finishes.
    scope.launch {
        habits.value = repo.listHabits()
        loaded.value = true
        TodayWidget.refresh(context)
    }
}

/**
 * Today's date in German, e.g. "Donnerstag, 17. Dezember".
 */
@Composable
private fun TodayDateHeader(date: LocalDate) {
    Text(
        date.toJavaLocalDate().format(DateTimeFormatter.ofPattern("EEEE, d. MMMM", Locale.GERMAN)),
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleLarge,
    )
}

@Composable
private fun StepConnectBanner(onClick: () -> Unit) {
    // The outer padding acts as a margin, and the inner padding spaces the content. Clipping
    // before the background and the click handler keeps both the tint and the ripple inside the
    // rounded shape.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 6.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.10f))
                .clickable(onClick = onClick)
                .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Filled.DirectionsWalk,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.size(12.dp))
        // The weight lets the text column take the free width, which pushes "Verbinden" to the
        // right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text("Schritte automatisch zählen", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
            Text(
                "Mit Health Connect verbinden — nur lesend.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Text("Verbinden", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge)
    }
}

/**
 * Draws one habit row. A tap calls `onToggle`, and a long press opens a menu with edit, archive
 * and delete. The icon disc, progress text and check icon all take their state from whether
 * today's count satisfies the cadence. `liveSteps` only changes the subtitle of step habits.
 */
@Composable
internal fun HabitRow(
    h: HabitState,
    todayKey: String,
    liveSteps: Int? = null,
    onToggle: () -> Unit,
    onEdit: () -> Unit,
    onArchive: () -> Unit,
    onDelete: () -> Unit,
) {
    // Remembered per row, so opening one row's menu leaves the others closed.
    val menu = remember { mutableStateOf(false) }
    val c = h.count(todayKey)
    val cadence = h.cadence
    val daySatisfied = Completion.isDaySatisfied(cadence, c)
    val streak = Completion.streak(cadence, h.dayCounts)
    val color = parseHexColor(h.colorHex)

    Surface(color = Color.Transparent) {
        Box {
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .combinedClickable(onClick = onToggle, onLongClick = { menu.value = true })
                        .padding(horizontal = 20.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A satisfied day fills the disc with the habit colour and turns the icon white.
                // Otherwise the disc is an 18% tint and the icon keeps the full colour.
                Box(
                    modifier =
                        Modifier
                            .size(44.dp)
                            .clip(CircleShape)
                            .background(color.copy(alpha = if (daySatisfied) 1f else 0.18f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        habitIcon(h.symbol),
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = if (daySatisfied) Color.White else color,
                    )
                }
                Spacer(Modifier.size(14.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(h.title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(subtitle(h, todayKey, liveSteps), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // Streak badge
                        if (streak > 0) {
                            Spacer(Modifier.size(8.dp))
                            Icon(Icons.Filled.LocalFireDepartment, contentDescription = null, modifier = Modifier.size(14.dp), tint = Color(0xFFF97316))
                            Text(
                                " $streak",
                                fontWeight = FontWeight.SemiBold,
                                color = Color(0xFFF97316),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
                Spacer(Modifier.size(8.dp))
                // Progress text
                if (cadence is Cadence.Daily && cadence.timesPerDay > 1) {
                    // Shown only for daily habits needing more than one check. For example, one of
                    // three done reads "1/3".
                    Text(
                        "$c/${cadence.timesPerDay}",
                        color = if (daySatisfied) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelLarge,
                    )
                    Spacer(Modifier.size(6.dp))
                }
                Icon(
                    if (daySatisfied) Icons.Filled.CheckCircle else Icons.Outlined.Circle,
                    contentDescription = if (daySatisfied) "erledigt" else "offen",
                    modifier = Modifier.size(28.dp),
                    tint = if (daySatisfied) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
                )
            }
            // Each item closes the menu before running its action, so the menu does not stay open
            // over the updated list.
            DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
                DropdownMenuItem(text = { Text("Bearbeiten") }, onClick = {
                    menu.value = false
                    onEdit()
                })
                DropdownMenuItem(text = { Text("Archivieren") }, onClick = {
                    menu.value = false
                    onArchive()
                })
                DropdownMenuItem(text = { Text("Löschen") }, onClick = {
                    menu.value = false
                    onDelete()
                })
            }
        }
    }
}

/**
 * Branch order matters: the first match wins. A LIMIT habit with `limitText` always shows that
 * text, while a LIMIT habit without it falls through to the cadence branches. A step habit with a
 * live reading shows progress, for example 4321 of 8000 gives "4.321 / 8.000 Schritte". Without a
 * reading it shows only the goal.
 */
private fun subtitle(h: HabitState, todayKey: String, liveSteps: Int? = null): String {
    val cadence = h.cadence
    return when {
        h.kind == HabitKind.LIMIT && h.limitText != null -> h.limitText
        h.kind == HabitKind.STEPS && liveSteps != null -> "${groupThousands(liveSteps)} / ${groupThousands(h.stepGoal)} Schritte"
        h.kind == HabitKind.STEPS -> "Ziel: ${groupThousands(h.stepGoal)} Schritte"
        cadence is Cadence.Weekly -> {
            val w = Completion.weekStats(cadence, h.dayCounts)
            // When `weekStats` returns null, the fixed label replaces the satisfied-days count.
            if (w != null) "${w.satisfiedDays}/${w.target} diese Woche" else "wöchentlich"
        }
        cadence is Cadence.Daily && cadence.timesPerDay > 1 ->
            "täglich · ${cadence.timesPerDay}×"
        cadence is Cadence.SpecificDays -> "an festen Tagen"
        else -> "täglich"
    }
}

/**
 * Lists every catalog template as a tappable row that passes the template to `onPick`, followed by
 * a "Neu" button for a custom habit.
 */
@Composable
private fun EmptyState(
    onAddNew: () -> Unit,
    onPick: (HabitTemplate) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Noch keine Vorsätze", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(4.dp))
        Text(
            "Ankreuzen, fertig. Tipp einen Vorschlag an — oder leg unten mit dem Plus deinen eigenen an.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(16.dp))
        HabitCatalog.templates.forEach { t ->
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(MaterialTheme.colorScheme.surface)
                        .clickable { onPick(t) }
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier =
                        Modifier
                            .size(36.dp)
                            .clip(CircleShape)
                            .background(parseHexColor(t.colorHex).copy(alpha = 0.18f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(habitIcon(t.symbol), contentDescription = null, modifier = Modifier.size(20.dp), tint = parseHexColor(t.colorHex))
                }
                Spacer(Modifier.size(12.dp))
                Text(t.title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
                Text("+", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleMedium)
            }
        }
        Spacer(Modifier.height(8.dp))
        TextButton(onClick = onAddNew) { Text("Neu") }
    }
}

/**
 * A habit counts as active on a date when it is not archived and the date falls within its
 * optional start and end. Each missing bound is simply not checked.
 */
private fun HabitState.isActiveOn(date: LocalDate): Boolean {
    if (isArchived) return false
    // The date becomes the seconds at the start of that day since the epoch. For example,
    // 1970-01-03 is epoch day 2, which gives 172800.
    val day = date.toEpochDays().toDouble() * 86400.0
    periodStart?.let { startTs ->
        val s = floor(startTs / 86400.0) * 86400.0
        if (day < s) return false
    }
    // The end is compared unfloored. An end of 172000 excludes 1970-01-03, since 172800 > 172000.
    periodEnd?.let { endTs ->
        if (day > endTs) return false
    }
    return true
}

/**
 * The German locale groups digits with dots, so 12345 becomes "12.345".
 */
private fun groupThousands(n: Int): String = String.format(Locale.GERMAN, "%,d", n)
