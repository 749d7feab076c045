/*
 * Wrapper whose list field carries the categories, and is null when the key is absent.
 */
package com.solmelia.app.data.remote.dto

data class MarketingCategoriesData(
    val list: List<MarketingCategory>? = null,
)
