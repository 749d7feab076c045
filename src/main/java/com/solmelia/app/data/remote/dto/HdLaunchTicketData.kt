/*
 * Carries the launch ticket response, whose only field is a nullable url.
 */
package com.solmelia.app.data.remote.dto

data class HdLaunchTicketData(
    val url: String? = null
)
