/*
 * Wraps toggling one habit as a no-argument callback. Invoking it launches a coroutine that passes
 * the whole habit, not just its id, to toggleToday, then calls reload with the same scope,
 * repository, context and states.
 */
package ev.mana.stetick.android.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import ev.mana.stetick.android.data.StetickRepository
import ev.mana.stetick.android.domain.HabitState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TodayScreenToggleAction(
    private val scope: CoroutineScope,
    private val repo: StetickRepository,
    private val habit: HabitState,
    private val context: Context,
    private val habits: MutableState<List<HabitState>>,
    private val loaded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = this.toggle()

    fun toggle() {
        // Reload follows toggleToday in this same coroutine, so it begins only after the toggle
        // call returns.
        scope.launch {
            repo.toggleToday(habit)
            reload(scope, repo, context, habits, loaded)
        }
    }
}
