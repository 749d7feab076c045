/*
 * Immutable state for adding disk size to a device, holding a price preview and a payment choice.
 */
package com.solmelia.app.ui.cloud

import com.solmelia.app.data.remote.dto.CloudMemberProduct
import com.solmelia.app.data.remote.dto.CloudPricePreviewData

/**
 * addSize starts at 100, preview is null by default, and payMethod defaults to "wechat", the first
 * entry of payMethods.
 */
data class CloudDiskDialog(
    val device: CloudMemberProduct,
    val addSize: Int = 100,
    val preview: CloudPricePreviewData? = null,
    val previewLoading: Boolean = false,
    val payMethods: List<String> = listOf("wechat", "alipay", "yundou"),
    val payMethod: String = "wechat",
    val submitting: Boolean = false,
)
