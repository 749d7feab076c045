/*
 * Wraps the group list of a groups response; a missing list stays null.
 */
package com.solmelia.app.data.remote.dto

data class MallGroupsData(
    val list: List<MallGroup>? = null,
)
