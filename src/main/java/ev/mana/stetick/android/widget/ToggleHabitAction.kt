package ev.mana.stetick.android.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import ev.mana.stetick.android.StetickApp

/**
 * Schaltet das Habit der berührten Zeile für heute direkt im Widget um. Danach wird das Widget
 * neu gerendert.
 */
class ToggleHabitAction : ActionCallback {

    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        // Without a habit id, nothing is toggled or redrawn.
        val habitId = parameters[habitIdKey] ?: return
        // Lookup or toggle failures are swallowed and the widget still re-renders.
        runCatching {
            val repo = (context.applicationContext as StetickApp).container.repo
            // This return leaves onAction itself, so an unknown habit skips the re-render.
            val habit = repo.getHabit(habitId) ?: return
            repo.toggleToday(habit)
        }
        TodayWidget.redraw(context, glanceId)
    }
}
