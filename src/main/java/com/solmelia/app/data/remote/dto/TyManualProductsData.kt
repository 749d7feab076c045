/*
 * One page of products together with its pagination info.
 */
package com.solmelia.app.data.remote.dto

/**
 * Both fields default to null when the key is absent.
 */
data class TyManualProductsData(
    val list: List<TyManualProduct>? = null,
    val pagination: Pagination? = null,
)
