package com.solmelia.app.ui.screenwall

/** 分组项默认内容类型, 恒为 null. */
internal object GroupItemNullContentType : (ScreenWallAddGroup) -> Any? {
    /**
     * Returns null as the content type for any group, ignoring its argument.
     */
    override fun invoke(group: ScreenWallAddGroup): Any? {
        return null
    }
}
