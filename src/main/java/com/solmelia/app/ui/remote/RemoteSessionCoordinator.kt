/*
 * Keeps each offered launch in a thread-safe map until its single consume; later consumes return
 * null, and re-offering a handoffId replaces the earlier launch.
 */
package com.solmelia.app.ui.remote

import java.util.concurrent.ConcurrentHashMap

/**
 * 同进程内按 handoffId 交接 [RemoteDesktopLaunch]，取出后即移除。
 */
internal object RemoteSessionCoordinator {
    private val launches = ConcurrentHashMap<String, RemoteDesktopLaunch>()

    fun offer(launch: RemoteDesktopLaunch): String {
        launches[launch.handoffId] = launch
        return launch.handoffId
    }

    fun consume(handoffId: String): RemoteDesktopLaunch? = launches.remove(handoffId)
}
