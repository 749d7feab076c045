/*
 * Maps an index to the key computed from that list item.
 */
package com.solmelia.app.ui.mall

private class ItemKeyLookup(
    private val items: List<Any?>,
    private val key: (Any?) -> Any,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
