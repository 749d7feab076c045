package com.solmelia.app.data.remote.dto

/**
 * 移动云账号列表的载荷，列表在 [list]。
 */
data class YdAccountsData(
    val list: List<YdAccount>? = null,
)
