/*
 * Wraps navigation entries, and a missing list stays null rather than empty.
 */
package com.solmelia.app.data.remote.dto

data class SiteNavigationListData(
    val list: List<SiteNavigationItem>? = null,
)
