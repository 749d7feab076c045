/*
 * Generic wrapper holding a nullable list read from the list key.
 */
package com.solmelia.app.data.remote.dto

data class TyListData<T>(
    val list: List<T>? = null,
)
