/*
 * A function that returns null for any item it is given and ignores the item.
 */
package ev.mana.stetick.android.ui.screens

object TodayScreenNullKey : (Any?) -> Nothing? {
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: Any?): Nothing? = null
}
