/*
 * Holds the state of a renewal dialog for one cloud device: the renewal packages, the chosen
 * package, a price preview, the payment method, and the loading and submitting flags.
 */
package com.solmelia.app.ui.cloud

import com.solmelia.app.data.remote.dto.CloudMemberProduct
import com.solmelia.app.data.remote.dto.CloudPricePreviewData
import com.solmelia.app.data.remote.dto.CloudRenewPackage

/**
 * Being a data class, it is changed with copy(). By default no package is selected, there is no
 * preview, and payMethod is the first entry of payMethods.
 */
data class CloudRenewDialog(
    val device: CloudMemberProduct,
    val packages: List<CloudRenewPackage> = emptyList(),
    val packagesLoading: Boolean = false,
    val selectedPackageId: Int? = null,
    val preview: CloudPricePreviewData? = null,
    val previewLoading: Boolean = false,
    val payMethods: List<String> = listOf("wechat", "alipay", "yundou"),
    val payMethod: String = "wechat",
    val submitting: Boolean = false
)
