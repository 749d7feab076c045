package com.solmelia.app.ui.profile

/**
 * A key function that ignores the item and always returns null.
 */
object DefaultItemKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
