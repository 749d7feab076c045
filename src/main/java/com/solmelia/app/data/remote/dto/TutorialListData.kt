/*
 * One page of tutorial articles together with Pagination and total; each may be null.
 */
package com.solmelia.app.data.remote.dto

data class TutorialListData(
    val list: List<TutorialArticle>? = null,
    val pagination: Pagination? = null,
    val total: Int? = null,
)
