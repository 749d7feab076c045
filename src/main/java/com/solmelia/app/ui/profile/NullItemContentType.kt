package com.solmelia.app.ui.profile

/**
 * A content-type function that ignores the item and always returns null.
 */
object NullItemContentType : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
