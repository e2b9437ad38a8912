/*
 * Hands a new TodayWidget to its ManaGlanceWidgetReceiver base class.
 */
package ev.mana.stetick.android.widget

import ev.mana.widget.ManaGlanceWidgetReceiver

class TodayWidgetReceiver : ManaGlanceWidgetReceiver(TodayWidget())
