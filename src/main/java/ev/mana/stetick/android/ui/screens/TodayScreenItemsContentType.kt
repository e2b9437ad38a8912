/*
 * Maps an index to contentType applied to the item at that index in items.
 */
package ev.mana.stetick.android.ui.screens

class TodayScreenItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
