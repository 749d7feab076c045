package com.solmelia.app.ui.cloud

/**
 * 远程按钮的冷却状态。
 */
data class CloudSelfRemoteState(
    val cooldownUntilMillis: Long = 0L
) {
    /** 当前是否可进入远程（无激活的远程冷却）。*/
    fun canEnter(nowMillis: Long = System.currentTimeMillis()): Boolean =
        cooldownUntilMillis <= nowMillis
}
