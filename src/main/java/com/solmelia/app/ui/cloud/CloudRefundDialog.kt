package com.solmelia.app.ui.cloud

import com.solmelia.app.data.remote.dto.CloudMemberProduct
import com.solmelia.app.data.remote.dto.CloudRefundPreviewData

/**
 * Ties one member product to its refund preview, with a submitting flag that starts false.
 */
data class CloudRefundDialog(
    val device: CloudMemberProduct,
    val preview: CloudRefundPreviewData,
    val submitting: Boolean = false
)
