/*
 * Holds the state of one confirmation dialog for a self-service operation on a device, with its
 * provider, countdown and submitting flag.
 */
package com.solmelia.app.ui.cloud

import com.solmelia.app.data.remote.dto.CloudMemberProduct

/**
 * 自助维护操作二次确认对话框的当前状态。
 *
 * submitting=true 表示提交中。
 */
data class CloudSelfOpDialog(
    val device: CloudMemberProduct,
    val provider: CloudSelfProvider,
    val operation: CloudSelfOperation,
    val countdown: Int = 0,
    val submitting: Boolean = false
) {
    /**
     * True only for REBUILD, so REBOOT gives false.
     */
    val isRebuild: Boolean get() = operation == CloudSelfOperation.REBUILD
}
