package com.solmelia.app.ui.screenwall

/** 分组项内容类型. */
internal class GroupItemContentType(
    private val contentType: (ScreenWallAddGroup) -> Any?,
    private val items: List<ScreenWallAddGroup>,
) : (Int) -> Any? {
    /**
     * index must be a valid index into items, or the lookup throws.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
