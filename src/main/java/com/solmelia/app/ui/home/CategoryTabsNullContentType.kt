/*
 * Gives every item a null content type, so all tabs share one type.
 */
package com.solmelia.app.ui.home

internal object CategoryTabsNullContentType : (Any) -> Nothing? {
    override fun invoke(category: Any): Nothing? = null
}
