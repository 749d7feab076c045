package com.solmelia.app.data.remote.dto

/** 商品信息 */
data class RedeemProductInfo(
    val name: String? = null,
    val notice: String? = null,
    val img: String? = null,
    val title: String? = null,
    val description: String? = null,
)
