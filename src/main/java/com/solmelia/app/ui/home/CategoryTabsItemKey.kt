/*
 * Maps a list index to the key computed for the item at that index.
 */
package com.solmelia.app.ui.home

internal class CategoryTabsItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
