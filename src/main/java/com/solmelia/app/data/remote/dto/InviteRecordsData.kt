/*
 * Holds one page of invite records, where the list and pagination may each be null.
 */
package com.solmelia.app.data.remote.dto

data class InviteRecordsData(
    val list: List<InviteRecordItem>? = null,
    val pagination: Pagination? = null
)
