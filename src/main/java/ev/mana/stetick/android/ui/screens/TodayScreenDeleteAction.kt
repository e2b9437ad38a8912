/*
 * Wraps deleting one habit as a no-argument callback. Invoking it launches a coroutine that
 * deletes the habit by id and then calls reload with the same scope, repository, context and both
 * states.
 */
package ev.mana.stetick.android.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import ev.mana.stetick.android.data.StetickRepository
import ev.mana.stetick.android.domain.HabitState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TodayScreenDeleteAction(
    private val scope: CoroutineScope,
    private val repo: StetickRepository,
    private val habit: HabitState,
    private val context: Context,
    private val habits: MutableState<List<HabitState>>,
    private val loaded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = this.delete()

    fun delete() {
        // Reload follows the delete in this same coroutine, so it starts only after delete has
        // returned.
        scope.launch {
            repo.delete(habit.id)
            reload(scope, repo, context, habits, loaded)
        }
    }
}
