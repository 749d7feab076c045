/*
 * Response payload holding an optional customer service URL, which defaults to null.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json

data class CustomerServiceData(
    @Json(name = "customer_service_url") val customerServiceUrl: String? = null,
)
