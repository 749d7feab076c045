package com.solmelia.app.ui.profile

/** 渠道列表项 UI 数据。 */
internal data class ChannelUi(
    val title: String,
    val subtitle: String,
    val iconRes: Int
)
