/*
 * Cleanup handle for a Compose DisposableEffect, undoing a lifecycle registration and a window
 * view-tree registration when the effect leaves composition or its keys change.
 */
package com.solmelia.app.ui.auth

import android.app.Activity
import android.view.ViewTreeObserver
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** 释放时移除生命周期观察者以及 decorView 上的窗口焦点监听 */
class WindowFocusDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val lifecycleObserver: LifecycleEventObserver,
    private val activity: Activity?,
    private val focusListener: ViewTreeObserver.OnWindowFocusChangeListener,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
        // Skips the listener removal when the activity or its window is null.
        activity
            ?.window
            ?.decorView
            ?.viewTreeObserver
            ?.removeOnWindowFocusChangeListener(focusListener)
    }
}
