/*
 * Wraps one habit as a no-argument callback that hands the habit's id to onEdit.
 */
package ev.mana.stetick.android.ui.screens

import ev.mana.stetick.android.domain.HabitState

internal class TodayScreenEditAction(
    private val onEdit: (String) -> Unit,
    private val habit: HabitState,
) : () -> Unit {
    override fun invoke() = this.edit()

    fun edit() {
        onEdit(habit.id)
    }
}
