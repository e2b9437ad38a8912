// Stand-in for the maker's library ev.mana.widget (not available): small working replacement, own code.
package ev.mana.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/** A widget receiver serving [widget]. */
open class ManaGlanceWidgetReceiver(widget: GlanceAppWidget) : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = widget
}
