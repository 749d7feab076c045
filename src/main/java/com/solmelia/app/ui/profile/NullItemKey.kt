package com.solmelia.app.ui.profile

// Default grid item key: always null
object NullItemKey : (Any?) -> Nothing? {
    /**
     * A null key makes the grid fall back to its default position-based keys.
     */
    override fun invoke(it: Any?): Nothing? = null
}
