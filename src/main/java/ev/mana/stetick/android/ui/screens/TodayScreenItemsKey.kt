/*
 * Maps an index to key applied to the item at that index.
 */
package ev.mana.stetick.android.ui.screens

class TodayScreenItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
