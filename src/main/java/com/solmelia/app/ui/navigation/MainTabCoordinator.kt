/*
 * Publishes a pending tab request through a StateFlow and keeps a one-shot cloud group target
 * beside it. requestSelect sets both, and clear() resets only the tab. The target therefore
 * survives clear() until it is consumed or overwritten.
 */
package com.solmelia.app.ui.navigation

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 主框架 Tab 切换：通过 [requestSelect] 请求切换，
 * 观察 [pendingTab] 获取待选中的 Tab。
 */
object MainTabCoordinator {
    private val _pendingTab = MutableStateFlow<MainTab?>(null)
    val pendingTab: StateFlow<MainTab?> = _pendingTab.asStateFlow()

    /** 切到云空间 Tab 时的目标分组（id 或名称关键词） */
    private var pendingCloudGroupTarget: CloudGroupTarget? = null

    fun requestSelect(
        tab: MainTab,
        cloudGroupId: Int? = null,
        cloudGroupKeywords: List<String> = emptyList(),
    ) {
        _pendingTab.value = tab
        // Any call replaces the earlier target. A non-CLOUD tab, or CLOUD with no id and no
        // keywords, stores null.
        pendingCloudGroupTarget = if (tab == MainTab.CLOUD &&
            (cloudGroupId != null || cloudGroupKeywords.isNotEmpty())
        ) {
            CloudGroupTarget(groupId = cloudGroupId, keywords = cloudGroupKeywords)
        } else {
            null
        }
    }

    fun clear() {
        _pendingTab.value = null
    }

    /**
     * Read-once: after a call, later calls return null until requestSelect stores a new target.
     */
    fun consumePendingCloudGroupTarget(): CloudGroupTarget? {
        val t = pendingCloudGroupTarget
        pendingCloudGroupTarget = null
        return t
    }
}
