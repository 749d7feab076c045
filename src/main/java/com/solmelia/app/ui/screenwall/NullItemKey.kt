package com.solmelia.app.ui.screenwall

/**
 * Always returns null, so no item gets an explicit key.
 */
object NullItemKey : (ScreenWallItem) -> Nothing? {
    override fun invoke(item: ScreenWallItem): Nothing? = null
}
