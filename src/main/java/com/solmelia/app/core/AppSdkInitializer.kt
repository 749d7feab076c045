/*
 * Runs the SDK setup that must wait for privacy consent at most once per process: an atomic flag
 * lets only the first caller through, and that caller warms up one-click login with any exception
 * swallowed.
 */
package com.solmelia.app.core

import com.solmelia.app.di.ServiceLocator
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 用户同意隐私政策后才初始化的第三方 SDK。每个进程只执行一次，失败不抛出。
 */
object AppSdkInitializer {

    private val initialized = AtomicBoolean(false)

    fun initializeAfterPrivacyConsent() {
        // compareAndSet lets exactly one caller flip false to true, so a later call returns even
        // if the first warm-up failed.
        if (!initialized.compareAndSet(false, true)) return
        // 预热一键登录；结果与失败都由 OneClickLoginManager 自行处理。
        runCatching { ServiceLocator.oneClickLoginManager.warmUpAfterPrivacyConsent() }
    }
}
