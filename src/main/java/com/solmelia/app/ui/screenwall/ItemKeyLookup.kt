/*
 * Turns a per-item key function into an index lookup over the given item list.
 */
package com.solmelia.app.ui.screenwall

class ItemKeyLookup(
    private val key: (ScreenWallItem) -> Any,
    private val items: List<ScreenWallItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
