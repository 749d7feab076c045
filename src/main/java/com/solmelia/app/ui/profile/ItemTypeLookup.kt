/*
 * Looks up an item's content type by list index using the given function.
 */
package com.solmelia.app.ui.profile

class ItemTypeLookup(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
