/*
 * One labelled value with an optional fullValue and three flags (maskable, more, copyable), all
 * false by default.
 */
package com.solmelia.app.ui.cloud

data class CloudDetailRow(
    val label: String,
    val value: String,
    val fullValue: String? = null,
    val maskable: Boolean = false,
    val more: Boolean = false,
    val copyable: Boolean = false,
)
