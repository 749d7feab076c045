package com.solmelia.app.ui.cloud

import com.solmelia.app.data.remote.dto.CloudMemberProduct

/**
 * Holds the product being renamed, the entered machine name starting empty, and a submitting flag.
 */
data class CloudRenameDialog(
    val device: CloudMemberProduct,
    val machineName: String = "",
    val submitting: Boolean = false
)
