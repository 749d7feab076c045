/*
 * Gives view models one flow of one-shot text messages, fed by toast and handleError.
 */
package com.solmelia.app.ui

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

abstract class BaseViewModel : ViewModel() {
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val messages: SharedFlow<String> = _messages.asSharedFlow()

    protected fun toast(message: String) {
        // Non-suspending; once the 8-slot buffer is full, the message is dropped.
        _messages.tryEmit(message)
    }

    fun handleError(e: Throwable) {
        toast(e.message ?: "操作失败")
    }
}
