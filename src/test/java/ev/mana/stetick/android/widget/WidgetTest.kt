/*
 * Runs the home-screen widget under Robolectric's AppWidgetManager shadow. It binds widget id 7 to
 * TodayWidgetReceiver, sends the update broadcast, and reads the rendered views back as a list of
 * TextView texts in tree order. awaitTexts polls that list while idling the main looper, because
 * rendering does not finish within the broadcast. After the repository is filled and the widget
 * refreshed, the test checks that the header opens MainActivity and that a row click, once its
 * trampoline activity is created, raises that habit's count for today.
 */
package ev.mana.stetick.android.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import ev.mana.stetick.android.MainActivity
import ev.mana.stetick.android.StandIns
import ev.mana.stetick.android.StetickApp
import ev.mana.stetick.android.domain.DayKey
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * The widget as the host runs it: an update broadcast to TodayWidgetReceiver, Glance's session on
 * WorkManager, the RemoteViews applied by the widget manager; clicks go through Glance's trampoline.
 */
@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val app by lazy { ApplicationProvider.getApplicationContext<StetickApp>() }
    private val manager by lazy { shadowOf(AppWidgetManager.getInstance(app)) }
    /**
     * The same id is used for the binding, the update broadcast and getViewFor.
     */
    private val widgetId = 7

    private fun views(): List<View> {
        // With no view yet this returns an empty list, so awaitTexts keeps polling instead of
        // crashing.
        val root = manager.getViewFor(widgetId) ?: return emptyList()
        val spec = View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY)
        root.measure(spec, spec)
        root.layout(0, 0, 800, 800) // lets the list view lay out its rows
        // Depth-first walk that lists each parent before its children in index order, so texts
        // come out in layout order.
        fun walk(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { walk(g.getChildAt(it)) } } ?: emptyList())
        return walk(root)
    }

    private fun texts() = views().mapNotNull { (it as? TextView)?.text?.toString() }

    private fun awaitTexts(vararg expected: String) {
        // Up to 100 rounds, each advancing the main looper by 100 ms and sleeping 50 ms. The final
        // assert shows the difference if the texts never match.
        repeat(100) {
            if (texts() == expected.toList()) return
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(50)
        }
        assertEquals(expected.toList(), texts())
    }

    private fun click(text: String): Intent {
        // Takes the first TextView with exactly this text and climbs its parents until it reaches
        // a view that has a click listener.
        var v: View = views().first { (it as? TextView)?.text?.toString() == text }
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
        // The Intent of the activity that the click started, read from the shadow application.
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun widgetListsTodayTogglesFromRowAndOpensApp() {
        StandIns.startProviders()
        val provider = ComponentName(app, TodayWidgetReceiver::class.java)
        manager.addBoundWidget(widgetId, AppWidgetProviderInfo().apply { this.provider = provider })
        // The shadow's reapply has no AppWidgetHostView parent, where RemoteViews leave lists as they were.
        manager.setAlwaysRecreateViewsDuringUpdate(true)
        app.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId)),
        )
        // Before any habits exist, the widget shows its header and the empty message.
        awaitTexts("Heute", "Keine Vorsätze für heute.")

        val repo = app.container.repo
        val laufen = runBlocking {
            // "Lesen" is toggled once today and "Laufen" is not. The widget is refreshed only
            // after both habits are created.
            repo.toggleToday(repo.createHabit("Lesen", sortOrder = 1)!!)
            repo.createHabit("Laufen", sortOrder = 2)!!.also { TodayWidget.refresh(app) }
        }
        // Expected order: header, progress "1/2", then a mark and a title per row, following
        // sortOrder 1 and 2.
        awaitTexts("Heute", "1/2", "✓", "Lesen", "○", "Laufen")

        assertEquals(MainActivity::class.java.name, click("Heute").component?.className)

        val trampoline = click("Laufen")
        // The click only records the trampoline Intent. Building and creating that activity with
        // the Intent is what performs the toggle.
        Robolectric.buildActivity(Class.forName(trampoline.component!!.className).asSubclass(Activity::class.java), trampoline).create()
        awaitTexts("Heute", "2/2", "✓", "Lesen", "✓", "Laufen")
        // The count for "Laufen" today went from 0 to 1.
        assertEquals(1, runBlocking { repo.getHabit(laufen.id)!!.count(DayKey.today()) })
    }

    companion object {
        /**
         * Runs StandIns.start() once, before any test in this class.
         */
        @BeforeClass
        @JvmStatic
        fun servers() = StandIns.start()
    }
}
