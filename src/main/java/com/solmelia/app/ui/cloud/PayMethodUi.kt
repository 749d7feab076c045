package com.solmelia.app.ui.cloud

import androidx.annotation.DrawableRes

/** 支付方式的 UI 描述 */
private data class PayMethodUi(
    val title: String,
    val subtitle: String,
    @DrawableRes val iconRes: Int,
)
