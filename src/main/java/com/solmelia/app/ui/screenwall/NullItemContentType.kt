package com.solmelia.app.ui.screenwall

/**
 * Always returns null, so every item shares one content type.
 */
object NullItemContentType : (ScreenWallItem) -> Nothing? {
    override fun invoke(item: ScreenWallItem): Nothing? = null
}
