/*
 * One page of withdrawal records, with pagination details and a total count, each of which may be
 * null.
 */
package com.solmelia.app.data.remote.dto

data class CloudShopWithdrawalsData(
    val list: List<CloudShopWithdrawal>? = null,
    val pagination: Pagination? = null,
    val total: Int? = null,
)
