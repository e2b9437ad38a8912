package ev.mana.stetick.android.ui.screens

import kotlin.jvm.internal.Lambda

/**
 * Shared key function that returns null for any argument.
 */
object TodayScreenNullKey : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    override fun invoke(@Suppress("UNUSED_PARAMETER") index: Any?): Nothing? = null
}
