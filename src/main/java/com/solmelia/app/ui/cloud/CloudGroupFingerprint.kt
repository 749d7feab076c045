/*
 * Data class equality compares id, name, sort and instanceCount together, with nullable id, sort
 * and instanceCount.
 */
package com.solmelia.app.ui.cloud

data class CloudGroupFingerprint(
    val id: Int?,
    val name: String,
    val sort: Int?,
    val instanceCount: Int?,
)
