/*
 * Wraps the tutorial category list, which decodes to null when the key is absent.
 */
package com.solmelia.app.data.remote.dto

data class TutorialCategoriesData(
    val list: List<TutorialCategory>? = null,
)
