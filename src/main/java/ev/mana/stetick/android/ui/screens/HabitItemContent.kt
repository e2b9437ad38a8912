package ev.mana.stetick.android.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ev.mana.stetick.android.data.StetickRepository
import ev.mana.stetick.android.domain.HabitKind
import ev.mana.stetick.android.domain.HabitState
import kotlinx.coroutines.CoroutineScope

/**
 * Item content for one habit row of today's list: picks the habit at
 * the given index and renders it as a `HabitRow` with remembered
 * per-row callbacks.
 */
internal class HabitItemContent(
    private val items: List<HabitState>,
    private val todayKey: String,
    private val coroutineScope: CoroutineScope,
    private val repository: StetickRepository,
    private val context: Context,
    private val onEdit: (String) -> Unit,
    private val liveSteps: MutableState<Int?>,
    private val habits: MutableState<List<HabitState>>,
    private val loaded: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within the bounds of items, or this throws. The list's item count
        // should come from this same list.
        val habit = items[index]
        // Only step habits show the live step count; other kinds get null.
        val stepValueForToday: Int? = if (habit.kind == HabitKind.STEPS) {
            // Reading the value during composition makes this row recompose on every step update.
            // Non-step rows skip the read and so are not subscribed.
            liveSteps.value
        } else {
            null
        }
        // Per-row callbacks, remembered until the row's habit or the
        // captured scope, repository or context change.
        val handleToggle = remember(coroutineScope, repository, habit, context) {
            // habits and loaded are not keys, so a different holder passed in later will not reach
            // a callback this row has already remembered.
            TodayScreenToggleAction(
                coroutineScope,
                repository,
                habit,
                context,
                habits,
                loaded,
            )
        }
        // Keyed on onEdit, so passing a new lambda on each recomposition rebuilds this callback
        // every time.
        val handleEdit = remember(onEdit, habit) {
            TodayScreenEditAction(onEdit, habit)
        }
        val handleArchive = remember(coroutineScope, repository, habit, context) {
            TodayScreenArchiveAction(
                coroutineScope,
                repository,
                habit,
                context,
                habits,
                loaded,
            )
        }
        val handleDelete = remember(coroutineScope, repository, habit, context) {
            TodayScreenDeleteAction(
                coroutineScope,
                repository,
                habit,
                context,
                habits,
                loaded,
            )
        }
        HabitRow(
            h = habit,
            todayKey = todayKey,
            liveSteps = stepValueForToday,
            onToggle = handleToggle,
            onEdit = handleEdit,
            onArchive = handleArchive,
            onDelete = handleDelete,
        )
    }
}
