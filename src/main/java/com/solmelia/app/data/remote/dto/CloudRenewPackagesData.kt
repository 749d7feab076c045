/*
 * Wraps the renewal package list, which is null when the field is absent or null.
 */
package com.solmelia.app.data.remote.dto

data class CloudRenewPackagesData(
    val packages: List<CloudRenewPackage>? = null,
)
