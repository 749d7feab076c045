/*
 * Turns a per-item content-type function into an index lookup over the given item list.
 */
package com.solmelia.app.ui.screenwall

class ItemContentTypeLookup(
    private val contentType: (ScreenWallItem) -> Any?,
    private val items: List<ScreenWallItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
