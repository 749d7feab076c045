/*
 * Holds an optional cloud group id and a keyword list, both empty by default.
 */
package com.solmelia.app.ui.navigation

data class CloudGroupTarget(
    val groupId: Int? = null,
    val keywords: List<String> = emptyList(),
)
