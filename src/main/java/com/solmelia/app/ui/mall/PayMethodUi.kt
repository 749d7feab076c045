/*
 * Describes a payment option's display text and its drawable icon resource.
 */
package com.solmelia.app.ui.mall

import androidx.annotation.DrawableRes

internal data class PayMethodUi(
    val title: String,
    val subtitle: String,
    @param:DrawableRes val iconRes: Int,
)
