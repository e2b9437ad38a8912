package ev.mana.stetick.android.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent
import androidx.glance.appwidget.updateAll
import ev.mana.tokens.ManaTheme
import ev.mana.widget.ManaGlanceTheme

/**
 * Das „Heute"-Glance-Widget. Liest beim Update den Tages-Stand und rendert [TodayContent].
 *
 * Theme: frischgrün. `sizeMode = Exact`.
 */
class TodayWidget : GlanceAppWidget() {

    /**
     * Exact composes separately for each exact size the launcher requests.
     */
    override val sizeMode: SizeMode.Exact = SizeMode.Exact

    /**
     * Habits are read once, before composing, so the rendered list is a snapshot until the next
     * update.
     */
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val items = todayHabits(context)
        provideContent { ManaGlanceTheme(ManaTheme.FRISCHGRUEN) { TodayContent(items, openApp(context)) } }
    }

    companion object {

        /** Aktualisiert alle platzierten Widget-Instanzen; Fehler werden ignoriert. */
        suspend fun refresh(context: Context) {
            // Callers never see an exception, so a refresh cannot break the write that triggered
            // it.
            runCatching { TodayWidget().updateAll(context) }
        }
    }
}
