/*
 * Holds one page of member products, with optional pagination and total; every field defaults to
 * null.
 */
package com.solmelia.app.data.remote.dto

data class CloudMemberProductsData(
    val list: List<CloudMemberProduct>? = null,
    val pagination: Pagination? = null,
    val total: Int? = null
)
