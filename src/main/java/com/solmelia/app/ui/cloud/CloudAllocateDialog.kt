/*
 * Immutable state for assigning a device, keeping separate account and phone-account lists
 * alongside the chosen mode and selected id.
 */
package com.solmelia.app.ui.cloud

import com.solmelia.app.data.remote.dto.CloudMemberProduct
import com.solmelia.app.data.remote.dto.YdAccount
import com.solmelia.app.data.remote.dto.YdPhoneAccount

/**
 * A new instance starts with loading true and submitting false, and mode CLOUD.
 */
data class CloudAllocateDialog(
    val device: CloudMemberProduct,
    val mode: CloudAllocateMode = CloudAllocateMode.CLOUD,
    val accounts: List<YdAccount> = emptyList(),
    val phoneAccounts: List<YdPhoneAccount> = emptyList(),
    val selectedId: String = "",
    val loading: Boolean = true,
    val submitting: Boolean = false,
)
