/*
 * Looks up an item's key by list index using the given key function.
 */
package com.solmelia.app.ui.profile

class ItemKeyLookup(private val key: Function1<Any?, Any>, private val items: List<Any?>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
