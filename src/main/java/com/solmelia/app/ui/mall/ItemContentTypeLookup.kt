/*
 * Maps an index to the content type of that list item.
 */
package com.solmelia.app.ui.mall

private class ItemContentTypeLookup(
    private val items: List<Any?>,
    private val contentType: (Any?) -> Any?,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
